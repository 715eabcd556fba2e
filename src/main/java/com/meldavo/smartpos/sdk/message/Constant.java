package com.meldavo.smartpos.sdk.message;

/**
 * The message layer's shared constants; ISOPackager implements it and uses none of them yet.
 */
public interface Constant {
}
