/**
 * Holds one constant, set by calling computeUnsetValue when the interface initializes.
 */
interface Sentinel {

	int UNSET_VALUE = computeUnsetValue();

	static int computeUnsetValue() {
		return -42;
	}

}
