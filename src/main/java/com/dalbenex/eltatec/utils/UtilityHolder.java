/*
 * An empty final class with no members or behaviour.
 */
package com.dalbenex.eltatec.utils;

public final class UtilityHolder {}
