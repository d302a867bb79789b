/*
 * IOException subclass with a fixed message, so any handler that catches IOException also catches
 * it.
 */
package com.dalbenex.eltatec.utils

import java.io.IOException

class GalleryWritePermissionDeniedException : IOException("Gallery write permission denied")
