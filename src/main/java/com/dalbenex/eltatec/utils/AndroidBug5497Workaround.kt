/*
 * Declares an empty class with no constructor parameters, fields or methods.
 */
package com.dalbenex.eltatec.utils

class AndroidBug5497Workaround
