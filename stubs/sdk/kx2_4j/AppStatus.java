// Stand-in for the outside Kaixin SDK (kx2_4j): an app status record; the app only passes it on.
package kx2_4j;

public class AppStatus {
}
