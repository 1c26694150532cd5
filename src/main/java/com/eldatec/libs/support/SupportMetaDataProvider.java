package com.eldatec.libs.support;

import java.util.HashMap;

/**
 * Supplied by the game: fills the extra data attached to each new ticket.
 */
public interface SupportMetaDataProvider {
    void onTicketExtraDataRequested(HashMap<String, Object> data);
}
