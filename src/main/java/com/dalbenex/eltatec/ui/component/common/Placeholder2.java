/*
 * Declares an empty final class with no fields, constructors or methods beyond the defaults.
 */
package com.dalbenex.eltatec.ui.component.common;

public final class Placeholder2 {
}
