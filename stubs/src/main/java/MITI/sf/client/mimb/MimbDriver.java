/* Stand-in for the bridge library's driver interface (see README). */
package MITI.sf.client.mimb;

import MITI.sf.client.axis.Log;
import MITI.sf.client.axis.gen.*;

import java.util.Map;

/** Lists bridges, describes them and runs an import bridge into an export bridge. */
public interface MimbDriver {

    /** The bridges available for the direction. */
    GetBridgeListResponse getBridgeList(DirectionType direction);

    /** The description of a bridge; fails when no bridge of that direction has the identifier. */
    GetBridgeInformationResponse getBridgeInfo(String bridgeIdentifier, DirectionType direction)
            throws MimbErrorResponse;

    /**
     * Reads a model with the import bridge and writes it with the export bridge. The value maps go
     * from parameter identifier to value (String to String). Progress goes to the log.
     */
    boolean executeImportExport(String importBridgeIdentifier, String importConfiguration, Map<?, ?> importValues,
            String exportBridgeIdentifier, String exportConfiguration, Map<?, ?> exportValues,
            ValidationLevelType validationLevel, Log log, int logLevel) throws MimbErrorResponse;
}
