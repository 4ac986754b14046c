/*
 * Immutable pair whose first value is always "/assets/" and whose second comes from the
 * constructor. Equality, hashing and the text form all combine both values.
 */
package app.pairs;

import java.util.Objects;

import app.assets.AssetSource;

/**
 * A pair of two values: the asset path prefix and its {@link AssetSource}.
 */
public final class ValuePair<F, S> {
	public final Object first = "/assets/";
	public final S second;

	public ValuePair(S second) {
		this.second = second;
	}

	@Override
	public final boolean equals(Object o) {
		// The instanceof test also rejects null, so equals(null) returns false.
		if (!(o instanceof ValuePair))
			return false;

		ValuePair pair = (ValuePair) o;
		return Objects.equals(pair.first, first) && Objects.equals(pair.second, second);
	}

	@Override
	public final int hashCode() {
		// Each hash is taken as 0 for null, so pairs that are equal under equals hash alike.
		return (second == null ? 0 : second.hashCode()) ^ (first == null ? 0 : first.hashCode());
	}

	@Override
	public final String toString() {
		return "Pair{" +
				first + " " + second +
				"}";
	}

}
