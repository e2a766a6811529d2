/*
 * Answers a fetch request by reading ENOX properties for the identifiers named in the query and
 * returning them as JSON attribute lists. execute parses the query string into identifiers, maps
 * the intent to component and relationship tags, opens a read-only ENOX context and transaction,
 * converts the identifiers to ENOX ids split into instance and component sets, and reads component
 * stream properties for the stream_2D intent. It then writes one attributes array per object,
 * converting dates, persons and multi-valued properties to strings. The context is closed in a
 * finally block, and any exception thrown after the try begins surfaces as a Fetch failed internal
 * error.
 */
package com.lanvebex.enopad.x.nav.commonservices.v1;

import com.lanvebex.enong.foundation.DBMapping;
import com.lanvebex.enong.foundation.ParametrizationAttributesReader;
import com.lanvebex.enopad.commonservices.SourceLocator;
import com.lanvebex.enopad.interfaces.ENOPADQueryManager;
import com.lanvebex.enopad.tools.ENOPADFetchQueryManager;
import com.lanvebex.enopad.x.nav.commonservices.Source3DSpaceDBXBaseAbstractor;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.factories.ENOPADFactory;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceOnSourceAbstractor;
import com.lanvebex.enox.common.services.itf.def.IENOXComponentId;
import com.lanvebex.enox.common.services.itf.def.IENOXContext;
import com.lanvebex.enox.common.services.itf.def.IENOXInstanceId;
import com.lanvebex.enox.common.services.itf.def.IENOXMultiValuatedProperty;
import com.lanvebex.enox.common.services.itf.def.IENOXObjectId;
import com.lanvebex.enox.common.services.itf.def.IENOXProperty;
import com.lanvebex.enox.common.services.itf.utility.ENOXDeclarations;
import com.lanvebex.enox.common.services.itf.utility.ENOXServicesProvider;
import com.lanvebex.enox.navigation.services.itf.def.v1.IENOXNavigationServices;
import com.lanvebex.enox.navigation.services.itf.utility.ENOXNavigationServicesProvider;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

public class Source3DSpaceDBXFetchAbstractor extends Source3DSpaceDBXBaseAbstractor implements ServiceOnSourceAbstractor {

	protected final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
	private static final String CLASS_NAME	= Source3DSpaceDBXFetchAbstractor.class.getName();

	/**
	 * Input key of the query string; when absent, null is handed to the query manager.
	 */
	private static final String FETCH_QUERY = "query";

	public Source3DSpaceDBXFetchAbstractor(String queryName) {
		super(queryName);
	}

	public JsonObject execute(Context context, JsonObject jsonInput) throws ENOPADException {
		JsonObject result = null;

		/********************************************************************************
		 * Extract identifiers from json input
		 *******************************************************************************/
		ENOPADQueryManager queryManager = new ENOPADFetchQueryManager(jsonInput.getString(FETCH_QUERY, null));
		// A null identifier set means the query could not be parsed into identifiers.
		Set<String>	ids = queryManager.getIdentifiers();
		if (null == ids)
			throw new ENOPADException("Invalid identifiers");

		// getString without a default throws when intent is absent, so the null test only guards
		// the empty case in practice.
		String intent = jsonInput.getString("intent");
		if (null == intent || intent.isEmpty())
			throw new ENOPADException("Intent parameter not found in the input params");

		// An absent include_param_Attributes key means false.
		boolean bIncludeAdditionalAttributes = ((jsonInput.get("include_param_Attributes") != null) ? jsonInput.getBoolean("include_param_Attributes") : false);

		matrix.db.Context mContext = (matrix.db.Context) context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext");

		/********************************************************************************
		 * Match query tags with query intention
		 *******************************************************************************/
		DBMapping dbMapping = DBMapping.getInstance(mContext);
		/********************************************************************************
		 * Get Modeler associated with current context in ENO tenant
		 *******************************************************************************/
		String mainModeler = dbMapping.getActiveModeler();
		if (null == mainModeler)
			throw new ENOPADException("Read active modeler failed.");

		List<String> properties = dbMapping.getProperties(intent);
		List<String> tagNames   = dbMapping.getTags(properties);
		// The intent's tags are split into component ("bo") and relationship ("rel") lists; only
		// the component set is used by the stream read below.
		List<String> computedComponentTagNames    = dbMapping.dispatchTags(tagNames, TAGS_COMPONENT_KEY);
		List<String> computedRelationshipTagNames = dbMapping.dispatchTags(tagNames, TAGS_INSTANCE_KEY);

		_log.fine("Component tags : " + Arrays.toString(computedComponentTagNames.toArray()));
		_log.fine("Instance  tags : " + Arrays.toString(computedRelationshipTagNames.toArray()));

		Set<String> requestedStructureInstanceTags = new HashSet<String>(computedComponentTagNames);
		Set<String> requestedStructureRelationTags = new HashSet<String>(computedRelationshipTagNames);

		/********************************************************************************
		 * Use ENOX services
		 *******************************************************************************/
		IENOXContext enoxContext = null;
		// Validation errors above are thrown as they are, while anything failing from here on is
		// wrapped by the catch.
		try {
			/********************************************************************************
			 * Create ENOX context
			 *******************************************************************************/
			enoxContext = ENOXServicesProvider.getENOXContext(mainModeler);
			Map<String, Object> ctxOptions = new HashMap<String, Object>();
			ctxOptions.put("isXCADContext", false);
			enoxContext.init(mContext, ctxOptions);
			enoxContext.open(true);
			enoxContext.startTransaction(false, null);

			IENOXNavigationServices navigationServices = ENOXNavigationServicesProvider.getENOXNavigationServices("v1", mainModeler);

			/********************************************************************************
			 * Convert identifiers to ENOX Identifiers
			 *******************************************************************************/
			IENOXObjectId[] allObjectsToFetchENOXIds = ENOXServicesProvider.createObjectId(mainModeler, enoxContext, ids.toArray(new String[ids.size()]));

			Set<IENOXInstanceId>  occurrencesIds  = null;
			Set<IENOXComponentId> partsIds = null;
			// Ids that are neither instances nor components are ignored, and each set stays null
			// when no id of its kind appears.
			for (IENOXObjectId id : allObjectsToFetchENOXIds) {
				if (id instanceof IENOXInstanceId) {
					if (null == occurrencesIds) {
						occurrencesIds = new HashSet<IENOXInstanceId>();
					}
					occurrencesIds.add((IENOXInstanceId)id);
				}
				else if (id instanceof IENOXComponentId) {
					if (null == partsIds) {
						partsIds = new HashSet<IENOXComponentId>();
					}
					partsIds.add((IENOXComponentId) id);
				}
			}

			List<String> additionalAttributes = new ArrayList<String>();

			/**
			 * Retrieve additional attributes introduced by user
			 */
			if (bIncludeAdditionalAttributes) {
				_log.entering(CLASS_NAME, "listing user attribute");
				Set<String> personnalSpaceAttributes = ParametrizationAttributesReader.getAdditionalAttributesWithSixW(mContext);
				ArrayList<String> alPersonnalSpaceAttributes = new ArrayList<String>(personnalSpaceAttributes);
				if (null != alPersonnalSpaceAttributes && !alPersonnalSpaceAttributes.isEmpty()) {
					additionalAttributes.addAll(alPersonnalSpaceAttributes);
				}
			}

			/********************************************************************************
			 * Create the JSON result
			 *******************************************************************************/
			JsonBuilderFactory factory = Json.createBuilderFactory(null);
			JsonArrayBuilder resultsArrayBuilder = factory.createArrayBuilder();

			/********************************************************************************
			 * Call Navigation Services
			 *******************************************************************************/
			Map<IENOXObjectId, Map<String, IENOXProperty>> propertiesForOccurrences = null;
			Map<IENOXObjectId, Map<String, IENOXProperty>> propertiesForParts = null;

			// Only the stream_2D intent reads properties; for any other intent the merged map
			// stays empty and results is an empty array.
			if (intent.equals("stream_2D")) {
				propertiesForParts = navigationServices.getComponentsStreamsProperties(enoxContext, partsIds, requestedStructureInstanceTags);
			}

			/********************************************************************************
			 * Merge computed maps
			 *******************************************************************************/
			Map<IENOXObjectId,Map<String,IENOXProperty>> allPropertiesMap = new HashMap<IENOXObjectId,Map<String,IENOXProperty>>();
			if (null != propertiesForParts)
				allPropertiesMap.putAll(propertiesForParts);

			if (null != propertiesForOccurrences)
				allPropertiesMap.putAll(propertiesForOccurrences);

			/********************************************************************************
			 * Build JSON result
			 *******************************************************************************/
			SourceLocator sl = (SourceLocator) ENOPADFactory.CreateSourceLocator(context);
			// The 3D space source URI is used as the prefix for icon and thumbnail values.
			String srcURI = sl.getRealSourceURI(SourceName.ENOPAD_3DSPACE);

			Iterator<Entry<IENOXObjectId, Map<String, IENOXProperty>>> iteratorAllProperties = allPropertiesMap.entrySet().iterator();
			while (iteratorAllProperties.hasNext()) {
				JsonArrayBuilder attributesArrayBuilder = factory.createArrayBuilder();
				Entry<IENOXObjectId, Map<String, IENOXProperty>> entry = iteratorAllProperties.next();

				String currentId = entry.getKey().getPublicId();
				// Every object's list starts with resourceid and physicalid, both set to its
				// public id.
				JsonObjectBuilder resourceObjectBuilder = factory.createObjectBuilder().add(OUT_NAME, "resourceid").add(OUT_VALUE, currentId);
				attributesArrayBuilder.add(resourceObjectBuilder);
				JsonObjectBuilder attributeObjectBuilder = factory.createObjectBuilder().add(OUT_NAME, "physicalid").add(OUT_VALUE, currentId);
				attributesArrayBuilder.add(attributeObjectBuilder);

				Iterator<Entry<String, IENOXProperty>>  iteratorPropsName = entry.getValue().entrySet().iterator();
				while (iteratorPropsName.hasNext()) {
					Entry<String, IENOXProperty> propEntry = iteratorPropsName.next();
					IENOXProperty foundProperty = propEntry.getValue();
					String attributeName = propEntry.getKey();
					String value = null;
					JsonArrayBuilder multiAttributesBuilder = null;

					// Dates are written in ISO 8601 and persons by full name; these checks come
					// before the multi-valued test, so a date or person property always yields one
					// string.
					if (foundProperty.getPropertyType().equals(IENOXProperty.TYPE.DATE))
						value = foundProperty.getPropertyValue(enoxContext, IENOXProperty.FORMAT.ISO_8601);
					else if (foundProperty.getPropertyType().equals(IENOXProperty.TYPE.PERSON))
						value = foundProperty.getPropertyValue(enoxContext, IENOXProperty.FORMAT.FULL_NAME);
					else if ((foundProperty instanceof IENOXMultiValuatedProperty) && !attributeName.equals(ENOXDeclarations.sPosition)) {
						String[] pvals = ((IENOXMultiValuatedProperty)foundProperty).getPropertyValues(enoxContext, IENOXProperty.FORMAT.STRING);
						// A null value array leaves both value and the builder null, so the
						// attribute is omitted.
						if (null != pvals) {
							multiAttributesBuilder = factory.createArrayBuilder();
							for (int i = 0; i < pvals.length; i++) {
								multiAttributesBuilder.add(pvals[i]);
							}
						}
					}
					else {
						value = foundProperty.getPropertyValue();
						/**
						 * Value of CADMaster is set to "3DEXPERIENCE" when it is empty
						 */
						if (attributeName.equals(ENOXDeclarations.sCADMaster) && value.isEmpty()) {
							value = DEFAULT_CADMASTER_VALUE;
						}
					}
					// Multi-valued attributes are written with a JSON array as their value.
					if (null != multiAttributesBuilder) {
						attributeObjectBuilder = factory.createObjectBuilder().add(OUT_NAME, attributeName).add(OUT_VALUE, multiAttributesBuilder);
						attributesArrayBuilder.add(attributeObjectBuilder);
					}
					else if (null != value) {
						if (attributeName.equals(ENOXDeclarations.sIcon) || attributeName.equals(ENOXDeclarations.sThumbnail_2D)) {
							// The source URI and the stored value are joined as they are, with no
							// separator added.
							value = srcURI + value;
						}
						attributeObjectBuilder = factory.createObjectBuilder().add(OUT_NAME, attributeName).add(OUT_VALUE, value);
						attributesArrayBuilder.add(attributeObjectBuilder);
					}
				}

				// Each object becomes one {"attributes":[...]} entry of the results array.
				resultsArrayBuilder.add(factory.createObjectBuilder().add(OUT_ATTRIBUTES, attributesArrayBuilder));
			}

			// The output is {"results":[...],"infos":"deprecated"}.
			result = factory.createObjectBuilder()
					.add(OUT_RESULTS, resultsArrayBuilder)
					.add("infos", "deprecated")
					.build();

		} catch (Exception ex) {
			// Every failure, checked or runtime, is printed and replaced by an internal-error
			// ENOPADException, so the cause is not passed on to the caller.
			ex.printStackTrace();
			throw new ENOPADException("Fetch failed", ENOPADException.ExceptionType.HTTP_INTERNAL_ERROR, null);
		} finally {
			// The transaction is ended and the context closed once the result is built, and on
			// any failure.
			closeENOXContext(enoxContext);
		}

		return result;
	}

}
