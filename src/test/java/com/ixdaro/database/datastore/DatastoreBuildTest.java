/*
 * Checks DatastoreBuilder with a two-store schema description linked by one reference. A
 * duplicated store name fails with IllegalStateException, and a reference on an unknown field
 * fails with ConfigurationException. A valid description, and one with a vector field of size
 * zero, both go on to throw LicenseRuntimeException with the licence message. A final test reloads
 * a licence file against LicenceServerStandIn and expects no licence to remain afterwards. The
 * Registry is filled once, before all tests, from VallarelApplication.CONTRIBUTORS.
 */
package com.ixdaro.database.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.datastore.api.description.IReferenceDescription;
import com.ixdaro.database.datastore.api.description.IStoreDescription;
import com.ixdaro.database.datastore.api.description.impl.DatastoreSchemaDescription;
import com.ixdaro.database.datastore.api.description.impl.ReferenceDescription;
import com.ixdaro.database.datastore.api.description.impl.StoreDescription;
import com.ixdaro.database.datastore.internal.builder.impl.DatastoreBuilder;
import com.ixdaro.lic.licensing.api.LicenseRuntimeException;
import com.ixdaro.lic.licensing.internal.Licensing;
import com.ixdaro.tech.core.api.exceptions.ConfigurationException;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.vallarel.application.internal.VallarelApplication;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.licence.LicenceServerStandIn;

/** Building a datastore: the description is checked, then the licence refuses the build. */
class DatastoreBuildTest {

	/**
	 * id is the key, and records are spread over four partitions by id modulo 4. productId is
	 * indexed and is the field the reference maps from.
	 */
	private static IStoreDescription trade() {
		return StoreDescription.builder().withStoreName("Trade")
				.withField("id", "int").asKeyField()
				.withField("productId", "int")
				.withField("qty", "double")
				.withModuloPartitioning("id", 4)
				.withIndexOn("productId")
				.build();
	}

	private static IStoreDescription product() {
		return StoreDescription.builder().withStoreName("Product")
				.withField("id", "int").asKeyField()
				.withField("price", "double")
				.build();
	}

	@BeforeAll
	static void fillRegistry() {
		Registry.initialize(VallarelApplication.CONTRIBUTORS);
	}

	/**
	 * Maps the given Trade field onto Product's id. Passing "nope" builds the unknown-field case.
	 */
	private static IReferenceDescription tradeToProduct(final String ownerField) {
		return ReferenceDescription.builder().fromStore("Trade").toStore("Product")
				.withName("TradeToProduct").withMapping(ownerField, "id").build();
	}

	/**
	 * Builds a schema of the two stores and the reference, letting any exception from the
	 * description checks or the licence check propagate.
	 */
	private static void build(final IStoreDescription first, final IStoreDescription second, final IReferenceDescription ref) {
		new DatastoreBuilder()
				.setSchemaDescription(DatastoreSchemaDescription.builder().withStore(first).withStore(second).withReference(ref).build())
				.build();
	}

	@Test
	void buildingADatastoreEndsAtTheLicenceCheck() {
		final LicenseRuntimeException e =
				assertThrows(LicenseRuntimeException.class, () -> build(trade(), product(), tradeToProduct("productId")));
		// The message is compared exactly.
		assertEquals("Check that your license is correctly installed.", e.getMessage());
	}

	@Test
	void descriptionErrorsAreRefusedBeforeTheLicenceCheck() {
		// Passing product() twice gives two stores named Product.
		final IllegalStateException duplicate =
				assertThrows(IllegalStateException.class, () -> build(product(), product(), tradeToProduct("productId")));
		assertTrue(duplicate.getMessage().contains("Duplicate key Product"), duplicate.getMessage());
		final ConfigurationException unknownField =
				assertThrows(ConfigurationException.class, () -> build(trade(), product(), tradeToProduct("nope")));
		// The message must begin with the missing field and its store.
		assertTrue(unknownField.getMessage().startsWith("Field nope does not exist in store Trade."), unknownField.getMessage());
	}

	@Test
	void aVectorFieldOfFixedSizeZeroIsDescribedThenEndsAtTheLicenceCheck() {
		// Runs under a 10-second preemptive limit, so a builder that never returns on size zero
		// fails the test instead of blocking it.
		final IStoreDescription trade = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> StoreDescription.builder()
				.withStoreName("Trade")
				.withField("id", "int").asKeyField()
				.withField("productId", "int")
				.withVectorField("weights", "double").ofSize(0)
				.build());
		assertThrows(LicenseRuntimeException.class, () -> build(trade, product(), tradeToProduct("productId")));
	}

	@Test
	void aLicenceTheServerRefusesLeavesNoLicence(@TempDir final Path dir) throws Exception {
		final Path file = Files.writeString(dir.resolve("ixdaro.lic"), "expiry=2099-12-31\ndatastore=true\n");
		// Saves the current server property so the finally block can restore it, or clear it if it
		// was unset, even when reload throws.
		final String previous = System.getProperty("ixdaro.license.server");
		final String result;
		try (LicenceServerStandIn server = new LicenceServerStandIn(0)) {
			// Points the licence check at the LicenceServerStandIn's port.
			System.setProperty("ixdaro.license.server", "http://127.0.0.1:" + server.getPort() + "/license/check");
			result = Licensing.reload(file.toString());
		} finally {
			if (previous == null) {
				System.clearProperty("ixdaro.license.server");
			} else {
				System.setProperty("ixdaro.license.server", previous);
			}
		}
		// The expected result names an HTTP 403 from the server.
		assertTrue(result.endsWith("was not accepted: Http request failed with http code : 403"), result);
		// After the refusal, no licence is active and both licence getters return null.
		assertFalse(Licensing.checkLicense());
		assertNull(Licensing.getLicense());
		assertNull(Licensing.getBinaryLicense());
	}
}
