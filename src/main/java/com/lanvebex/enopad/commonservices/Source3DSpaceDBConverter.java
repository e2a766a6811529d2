/*
 * Builds a DBConverter on the Matrix context held in the service context and points it at the
 * 3DSpace source URI resolved by a source locator created for that same context.
 */
package com.lanvebex.enopad.commonservices;

import com.lanvebex.enong.foundation.DBConverter;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.factories.ENOPADFactory;
import com.lanvebex.enopaditf.interfaces.Context;

public class Source3DSpaceDBConverter extends DBConverter {
	public Source3DSpaceDBConverter(Context context){
		super((matrix.db.Context)context.get("com.lanvebex.enopad.commonservices.ENOPADContext.MatrixContext"));
		SourceLocator sourceLocator = (SourceLocator)ENOPADFactory.CreateSourceLocator(context);
		String sourceURL = sourceLocator.getSourceURI(SourceName.ENOPAD_3DSPACE);
		setSourceURL(sourceURL);
	}

}
