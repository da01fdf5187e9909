package com.ixdaro.tech.chunks.internal.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/** {@link IAllocationSettings} of vector fields; equal settings share one id. */
@Getter
@ToString
@EqualsAndHashCode(exclude = "id")
public class VectorsAllocationSettings implements IAllocationSettings {

	/** Settings seen so far: the id of a setting is its index here. */
	private static final List<VectorsAllocationSettings> KNOWN = new CopyOnWriteArrayList<>();

	/** Directory where vector blocks may be swapped to, or {@code null}. */
	private final String swappingDirectory;

	private final int blockSize;

	private final int componentType;

	private final int id;

	public VectorsAllocationSettings(final String swappingDirectory, final int blockSize, final int componentType) {
		this.swappingDirectory = swappingDirectory;
		this.blockSize = blockSize;
		this.componentType = componentType;
		this.id = idOf(this);
	}

	private static int idOf(final VectorsAllocationSettings settings) {
		synchronized (KNOWN) {
			for (int i = 0; i < KNOWN.size(); i++) {
				final VectorsAllocationSettings known = KNOWN.get(i);
				if (known.blockSize == settings.blockSize && known.componentType == settings.componentType
						&& Objects.equals(known.swappingDirectory, settings.swappingDirectory)) {
					return i;
				}
			}
			KNOWN.add(settings);
			return KNOWN.size() - 1;
		}
	}
}
