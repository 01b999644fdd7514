/*
 * Package-private empty class declaring no fields, constructors or methods.
 */
package app.protocol;

class Extra {
}
