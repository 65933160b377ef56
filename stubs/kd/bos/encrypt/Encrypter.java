// Stand-in of the kd.bos platform API: a text encrypter.
package kd.bos.encrypt;

public interface Encrypter {

	String encrypt(String text);
}
