/**
 * List of service port numbers.
 */
public interface ServicePorts {

	/** The list of ports themselves. */
	public final static int[] ports = { 5050, 23, 25, 80 };

}
