package com.ixdaro.database.internal;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.lic.licensing.api.LicenseRuntimeException;

import org.junit.jupiter.api.Test;

class DatabaseUtilsTest {

	@Test
	void directQueryIsRefusedWhenTheLicenceRefuses() {
		// No licence is installed here, so the licence refuses and so does DirectQuery.
		assertThrows(LicenseRuntimeException.class, DatabaseUtils::checkDirectQueryLicense);
	}
}
