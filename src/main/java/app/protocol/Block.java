/*
 * A class with no fields or methods; its instances carry no data.
 */
package app.protocol;

public class Block {
}
