/*
 * Concrete application class that keeps every default from CustomApplication.
 */
package io.m100.anfr.openbarres

class ApplicationImpl : CustomApplication()
