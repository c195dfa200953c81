/*
 * Entry point whose main is empty; running it does nothing.
 */
package decrypt;

public class DECRYPTMT {
    public static void main(String[] args) {
    }
}
