/*
 * Empty public class declaring no fields, constructors or methods of its own.
 */
package app.protocol;

public class Marker {
}
