// Stand-in for the outside Kaixin SDK (kx2_4j): the exception its calls throw.
package kx2_4j;

public class KxException extends Exception {

	public KxException(String msg) {
		super(msg);
	}
}
