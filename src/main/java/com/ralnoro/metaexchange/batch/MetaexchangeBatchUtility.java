package com.ralnoro.metaexchange.batch;

import com.ralnoro.svcs.content.navigation.client.NavigationService;
import com.ralnoro.svcs.content.objecttype.client.ObjectTypeService;
import com.ralnoro.svcs.content.objecttype.client.ObjectTypeUIService;
import com.ralnoro.svcs.content.relationship.batch.ContentBatchUtil;
import com.ralnoro.svcs.content.relationship.batch.WIPServicesBatchUtility;

import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Base batch utility class for metadata bridge jobs. It sets up the object type, object type UI and
 * navigation services as well as a content batch utility.
 */
public abstract class MetaexchangeBatchUtility extends WIPServicesBatchUtility {
	/** Object Type Server service **/
	protected ObjectTypeService objectTypeService;

	/** Object Type UI Server service **/
	protected ObjectTypeUIService objectTypeUIService;

	/** Navigation service **/
	protected NavigationService navigationService;

	/** Content batch utility class **/
	protected ContentBatchUtil contentBatchUtil;

	/**
	 * Metadata Bridge batch processing constructor.
	 * @param utilityName The name of the batch utility.
	 */

	public MetaexchangeBatchUtility(String utilityName) {
		// utilityName is inherited from the parent batch utility and is set here rather than
		// passed to a parent constructor.
		this.utilityName = utilityName;
	}
	
	/**
	 * Get the required services needed to process the metadata bridge job request.
	 * @throws Exception
	 *             if errors occur getting and creating the required services.
	 */
	@Override
	protected void initialize() throws Exception {
		// The parent must initialize first, because it supplies the applicationContext that the
		// service lookups below read.
		super.initialize();
		objectTypeService = applicationContext.getBean(ObjectTypeService.class);
		objectTypeUIService = applicationContext.getBean(ObjectTypeUIService.class);
		navigationService = applicationContext.getBean(NavigationService.class);
		contentBatchUtil = new ContentBatchUtil();

		// The content batch utility receives the same service instances fetched above, so both
		// share one object type and one object type UI service.
		contentBatchUtil.setObjectTypeService(objectTypeService);
		contentBatchUtil.setObjectTypeUIService(objectTypeUIService);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("static-access")
	@Override
	protected Options getCommandLineOptions(boolean forHelpText) {
		Options commandLineOptions = super.getCommandLineOptions(forHelpText);

		

		return commandLineOptions;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean parse(String[] args) throws ParseException, MissingOptionException {
		// A false result from the parent parse is passed straight back. No options are added here,
		// so a true result needs no further checks.
		if (!super.parse(args)) {
			return false;
		}
		return true;
	}

	
}
