package com.draronex.diagnostic.fwcom.servicedriver.perfoctopus;

import java.io.Serializable;

/**
 * User action record of a UserActionMessage. No code in this tree fills or reads its content yet,
 * so it carries no fields.
 */
public class UserActionData implements Serializable {
}
