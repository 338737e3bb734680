/*
 * Frame tags written as ordinals; reordering constants changes the wire format.
 */
package jbridge;

public enum Header {
    Resume_with_data,
    Resume,
    Request,
    UID_request,
    UID_generated
}
