/* Stand-in for the platform information services: a server that can be searched for metadata. */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.browse.BrowseMetadataInterface;

import java.util.List;

public interface ServerInterface {

    List<BrowseMetadataInterface> browseSearch(FilterInterface filter) throws ServiceException;
}
