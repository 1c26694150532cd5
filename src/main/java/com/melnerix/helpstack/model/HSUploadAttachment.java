package com.melnerix.helpstack.model;

/**
 * A file attached to a new ticket (the screens here attach none).
 */
public class HSUploadAttachment {
}
