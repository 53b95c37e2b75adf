// Stand-in for the outside Kaixin SDK (kx2_4j): a user of the network; the app only passes it on.
package kx2_4j;

public class User {
}
