/*
 * Empty interface; UploadContinuation implements it as a type marker.
 */
package com.dalbenex.eltatec.service

interface UploadContinuing
