/*
 * Declares an empty final public class with no fields or methods.
 */
package com.pellanix.bongocat;

public final class PetMotion$$ExternalSyntheticBackport0 {
}
