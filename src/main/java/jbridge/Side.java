/*
 * Which end a Bridge is, chosen from its local port.
 */
package jbridge;

public enum Side {
    Host,
    Client

}
