package com.garnolor.nme.core;

/**
 * Interface that provides dynamic casting of interface to specified class.
 */
public interface INmeAdaptable {

	/**
	 * Method returns the adapted class of INmeAdaptable.
	 * @param adaptedClass class into which the current interface should be adapted
	 * @param <T> type of adapted class
	 * @return current instance as the adapted class
	 */
	@SuppressWarnings("unchecked")
	default <T> T adapt(Class<T> adaptedClass) {
		// Adapting succeeds only when the runtime class of this instance is already a subtype of
		// the requested class; no wrapper or conversion object is ever created.
		if (adaptedClass.isAssignableFrom(getClass())) {
			return (T) this;
		} else {
			// An incompatible request fails fast with an unchecked exception instead of returning
			// null.
			throw new RuntimeException("Cannot adapt class from: " + this + " to: " + adaptedClass);
		}
	}

}
