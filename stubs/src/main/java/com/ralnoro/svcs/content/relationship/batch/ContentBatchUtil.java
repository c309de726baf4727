/* Stand-in for the platform content batch library: path identifier parsing and object type lookup. */
package com.ralnoro.svcs.content.relationship.batch;

import com.ralnoro.svcs.common.client.PathIdentifier;
import com.ralnoro.svcs.content.framework.client.ContentException;
import com.ralnoro.svcs.content.objecttype.client.ObjectType;
import com.ralnoro.svcs.content.objecttype.client.ObjectTypeService;
import com.ralnoro.svcs.content.objecttype.client.ObjectTypeUIService;

public class ContentBatchUtil {
    private ObjectTypeService objectTypeService;

    public void setObjectTypeService(ObjectTypeService objectTypeService) {
        this.objectTypeService = objectTypeService;
    }

    public void setObjectTypeUIService(ObjectTypeUIService objectTypeUIService) {
        // accepted for the program's sake; the stand-in needs no UI information
    }

    /**
     * Splits text of the form "/folder/name(Type)" into path "/folder/name" and type name "Type".
     * Without a trailing "(...)" the whole text is the path and the type name is null.
     */
    public static PathIdentifier createPathIdentifier(String text) {
        int open = text.lastIndexOf('(');
        if (open < 0 || !text.endsWith(")")) {
            return new PathIdentifier(text, null);
        }
        return new PathIdentifier(text.substring(0, open), text.substring(open + 1, text.length() - 1));
    }

    /** The object type named by the identifier, or null when it names none or an unknown one. */
    public ObjectType getObjectTypeFromPathIdentifier(PathIdentifier id) throws ContentException {
        return id.getTypeName() == null ? null : objectTypeService.getObjectTypeByName(id.getTypeName());
    }
}
