/* Stand-in for the platform content framework client: serializable base of client value objects. */
package com.ralnoro.svcs.content.framework.client;

import java.io.Serializable;

public abstract class IdentifiableBase implements Serializable {
    private static final long serialVersionUID = 1L;
}
