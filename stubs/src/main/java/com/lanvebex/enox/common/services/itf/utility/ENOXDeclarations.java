/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.common.services.itf.utility;

public class ENOXDeclarations {
	public static final String sENOPSUModelName = "UPS";

	// attribute names
	public static final String sIcon = "type_icon_url";
	public static final String sThumbnail_2D = "thumbnail_2D";
	public static final String sPosition = "ro.plminstance.V_matrix";
	public static final String sCADMaster = "cadmaster";
	public static final String sBoundingBox = "boundingbox";
	public static final String sGlobalType = "ds6w:type";
	public static final String sInfoFromXCADOperations = "xcad_info";
	public static final String sSymbolicType = "symbolic_type";
	public static final String sObjectStatus = "object_status";
	public static final String sStructureStatus = "structure_status";
	public static final String sStatusUnknownValue = "unknown";
	public static final String sStatusExistValue = "exist";

	// parameters
	public static final String sAttributesRequestWithIntentedListParameter = "AttributesRequestWithIntentedList";
	public static final String sCADMasterParameter = "CADMaster";
	public static final String RETRIEVE_MCSUrlsForCGR = "RetrieveMCSUrlsForCGR";
	public static final String RETRIEVE_3DShapesOf3DParts = "Retrieve3DShapesOf3DParts";

	// errors kept in the context
	public static final String sErrorMessageKey = "ErrorMessage";
	public static final String sErrorFunctionalActionKey = "ErrorFunctionalAction";
	public static final String sErrorObjectIdOrPathIdsRelatedKey = "ErrorObjectIdOrPathIdsRelated";
	public static final String sErrorRetrieveObject = "RetrieveObject";
}
