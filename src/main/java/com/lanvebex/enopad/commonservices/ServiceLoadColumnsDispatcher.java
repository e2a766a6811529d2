/*
 * Builds the column list for an intent from the 3DSpace mapping and returns it as a JSON object.
 * The Matrix context is taken from the request context and gives the DBMapping instance. The
 * intent is checked against that instance, and its properties are turned into tag names. When the
 * request asks for it, the parametrization attributes are appended after those tags.
 */
package com.lanvebex.enopad.commonservices;

import com.lanvebex.enong.foundation.DBMapping;
import com.lanvebex.enong.foundation.ParametrizationAttributesReader;
import com.lanvebex.enopaditf.adapters.ServiceDispatcherAdapter;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceDispatcher;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Serves the columns of an intent: the attribute names the services answer for it, followed by
 * the parametrization attributes when "include_param_Attributes" is true.
 */
public class ServiceLoadColumnsDispatcher extends ServiceDispatcherAdapter implements ServiceDispatcher {

    private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
    private static final String CLASS_NAME = ServiceLoadColumnsDispatcher.class.getName();

    @Override
    public JsonObject DispatchService(Context context, SourceName source, JsonObject jsonInput) throws ENOPADException {
        _log.entering(CLASS_NAME, "DispatchService");
        matrix.db.Context matrixContext = (matrix.db.Context) context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext");
        // A missing intent becomes null and is left to isValid to judge. A present intent that is
        // not a JSON string makes getString throw.
        String intent = jsonInput.containsKey("intent") ? jsonInput.getString("intent") : null;
        DBMapping dbMapping = DBMapping.getInstance(matrixContext);
        if (!dbMapping.isValid(intent)) {
            throw new ENOPADException("Invalid request");
        }
        // The tags are copied into a new list, so appending below leaves the list returned by
        // getTags untouched.
        List<String> columns = new ArrayList<String>(dbMapping.getTags(dbMapping.getProperties(intent)));
        // An absent flag means false. A value that is not a JSON boolean makes getBoolean throw.
        boolean includeParamAttributes = jsonInput.get("include_param_Attributes") != null ? jsonInput.getBoolean("include_param_Attributes") : false;
        if (includeParamAttributes) {
            columns.addAll(ParametrizationAttributesReader.getAdditionalAttributesWithSixW(matrixContext));
        }
        _log.exiting(CLASS_NAME, "DispatchService");
        return Json.createObjectBuilder().add("columns", DBMapping.listToJsonArray(columns)).build();
    }
}
