package com.quanevel.app.exception;

/**
 * A form's data did not pass validation; the message is shown to the user.
 */
public class ValidarDatosException extends Exception {

    public ValidarDatosException(String message) {
        super(message);
    }
}
