package com.welvidex.zaro;

/**
 * Only the type of an unused field in AgregarCuentasActivity; nothing reads it.
 */
public class LoginCashAdvanceResponseModel {
}
