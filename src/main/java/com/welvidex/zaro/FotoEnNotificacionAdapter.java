/*
 * An empty class with no fields or methods.
 */
package com.welvidex.zaro;

public class FotoEnNotificacionAdapter {}
