/*
 * Stand-in for the platform: ENOX navigation services of the 3DSpace database.
 */
package com.lanvebex.enox.navigation.services.itf.utility;

public class ENOXNavigationDeclarations {
	public static final String PROFILING_IENOXNAVIGATIONSERVICES_LIGHTEXPAND_BULK = "IENOXNavigationServices::lightExpand_bulk";
	public static final String PROFILING_IENOXNAVIGATIONSERVICES_LIGHTEXPANDINCONTEXT_BULK = "IENOXNavigationServices::lightExpandInContext_bulk";
	public static final String PROFILING_IENOXXCADNAVIGATIONSERVICES_GETENOXPROPERTIES_BULK_USERATTRIBUTES = "IENOXXCADNavigationServices::getENOXProperties_bulk_userAttributes";
}
