/*
 * Exposes the ENOPAD operations as methods that each take a Context and a JSON request and return
 * the JSON produced by a ServiceDispatcher. Each method asks ENOPADFactory for a dispatcher by a
 * fixed string key, picks a SourceName, hands over the context and input, and returns the
 * dispatcher's result as is. Most operations always use ENOPAD_3DSPACE; fetch, lightFetch, refresh
 * and lightRefresh switch to it only when the input's "authored" flag is true. composite runs a
 * list of reparent and insertexisting requests one after another and gathers their results in
 * order. The class holds no state besides its logger.
 */
package com.lanvebex.enopad.services;

import com.lanvebex.enopad.declarations.ENOPADDeclarations;
import com.lanvebex.enopaditf.common.ENOPADException;
import com.lanvebex.enopaditf.declarations.SourceName;
import com.lanvebex.enopaditf.factories.ENOPADFactory;
import com.lanvebex.enopaditf.interfaces.Context;
import com.lanvebex.enopaditf.interfaces.ServiceDispatcher;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Iterator;
import java.util.logging.Logger;

import org.slf4j.profiler.Profiler;
import org.slf4j.profiler.ProfilerRegistry;

/**
 * Entry Point for ENOPAD Services
 * 
 */
public class ENOPADServices 
{
    /**
     * Entry and exit trace records go through entering and exiting, which log at FINER; the fetch
     * and refresh variants also log the chosen source at FINE.
     */
    private final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");
    private static final String CLASS_NAME    = ENOPADServices.class.getName();

    /**
     * Dispatches through "EXPAND" on ENOPAD_3DSPACE; with no finally block, an exception from
     * dispatch propagates and no exit record is written.
     */
    public JsonObject expand(final Context context, JsonObject jsonInput) throws ENOPADException
    {
    	final String FCT_NAME = "expand";
        
        this._log.entering(CLASS_NAME, FCT_NAME);
        JsonObject retVal = null;
        
        SourceName primarySource = SourceName.ENOPAD_3DSPACE;

        ServiceDispatcher serviceDispatcher = ENOPADFactory.CreateServiceDispatcher("EXPAND");
        retVal = serviceDispatcher.DispatchService(context, primarySource, jsonInput);
        
        this._log.exiting(CLASS_NAME, FCT_NAME);
        return retVal;
    }
    
    /**
     * Same path as expand but through "LWC_EXPAND" with optional profiling; its entry and exit
     * records also carry the name "expand".
     */
    public JsonObject lightExpand(final Context context, JsonObject jsonInput) throws ENOPADException
    {
    	final String FCT_NAME = "expand";
        
        this._log.entering(CLASS_NAME, FCT_NAME);
        JsonObject retVal = null;
        
        SourceName primarySource = SourceName.ENOPAD_3DSPACE;

        // The registry is bound to the current thread; a profiler is found only if one was
        // registered there under the lightExpand name, otherwise profiling is skipped without
        // error.
        ProfilerRegistry profilerRegistry=ProfilerRegistry.getThreadContextInstance();
        Profiler profiler=null;
        if(profilerRegistry != null ){
            profiler=profilerRegistry.get(ENOPADDeclarations.PROFILING_ENOPADSERVICES_LIGHTEXPAND);
        }
        
        ServiceDispatcher serviceDispatcher = ENOPADFactory.CreateServiceDispatcher("LWC_EXPAND");
        // Starts a nested section inside the registered profiler so the time spent in
        // DispatchService is recorded under the dispatcher's name.
        if(profiler != null ){
        	profiler.startNested(ENOPADDeclarations.PROFILING_SERVICELWCEXPANDDISPATCHER_DISPATCHSERVICE);
        }
        retVal = serviceDispatcher.DispatchService(context, primarySource, jsonInput);
        
        this._log.exiting(CLASS_NAME, FCT_NAME);
        return retVal;
    }    
    
    public JsonObject editability(final Context context, JsonObject jsonInput) throws ENOPADException
    {
    	final String FCT_NAME = "editability";
        
        this._log.entering(CLASS_NAME, FCT_NAME);
        JsonObject retVal = null;
        
        SourceName primarySource = SourceName.ENOPAD_3DSPACE;

        ServiceDispatcher serviceDispatcher = ENOPADFactory.CreateServiceDispatcher("EDITABILITY");
        retVal = serviceDispatcher.DispatchService(context, primarySource, jsonInput);
        
        this._log.exiting(CLASS_NAME, FCT_NAME);
        return retVal;
    }    
    
	/**
	 * Passes ENOPAD_3DSPACE straight to the "NAVIGATE" dispatcher without a local variable.
	 */
	public JsonObject navigate(final Context context, JsonObject jsonInput) throws ENOPADException {

		final String FCT_NAME = "navigate";

		this._log.entering(CLASS_NAME, FCT_NAME);
		JsonObject retVal = null;

		ServiceDispatcher serviceDispatcher = ENOPADFactory.CreateServiceDispatcher("NAVIGATE");
		retVal = serviceDispatcher.DispatchService(context, SourceName.ENOPAD_3DSPACE, jsonInput);

		this._log.exiting(CLASS_NAME, FCT_NAME);
		return retVal;
	}

	public JsonObject fetch(final Context context, JsonObject jsonInput) throws ENOPADException {
		final String FCT_NAME = "fetch";

		this._log.entering(CLASS_NAME, FCT_NAME);
		JsonObject retVal = null;
		// index by default
		// if "authored" : child items are directly fetched on the DB

		SourceName primarySource = SourceName.ENOPAD_FETCH_V2;
		// get returns null only when the key is absent, so a missing key means false; a present
		// non-boolean value, JSON null included, makes getBoolean throw ClassCastException. For
		// example {"authored": true} routes to ENOPAD_3DSPACE, while {} or {"authored": false}
		// stays on ENOPAD_FETCH_V2.
		boolean isAuthoredPassed = jsonInput.get(ENOPADDeclarations.ENOPAD_AUTHORED) != null
				? jsonInput.getBoolean(ENOPADDeclarations.ENOPAD_AUTHORED)
				: false;
		if (isAuthoredPassed) { // with the option "authored" true
			primarySource = SourceName.ENOPAD_3DSPACE;
			this._log.fine("fetch done on the DB");
		} else {
			this._log.fine("fetch done on the index");

		}

		ServiceDispatcher serviceDispatcher = ENOPADFactory.CreateServiceDispatcher("FETCH");
		retVal = serviceDispatcher.DispatchService(context, primarySource, jsonInput);

		this._log.exiting(CLASS_NAME, FCT_NAME);
		return retVal;

	}
	
	/**
	 * Same routing as fetch, but through "LWC_FETCH" and logged under "lwc fetch".
	 */
	public JsonObject lightFetch(final Context context, JsonObject jsonInput) throws ENOPADException {
		final String FCT_NAME = "lwc fetch";

		this._log.entering(CLASS_NAME, FCT_NAME);
		JsonObject retVal = null;
		// index by default
		// if "authored" : child items are directly fetched on the DB

		SourceName primarySource = SourceName.ENOPAD_FETCH_V2;
		boolean isAuthoredPassed = jsonInput.get(ENOPADDeclarations.ENOPAD_AUTHORED) != null
				? jsonInput.getBoolean(ENOPADDeclarations.ENOPAD_AUTHORED) :false;
		if (isAuthoredPassed) { // with the option "authored" true
			primarySource = SourceName.ENOPAD_3DSPACE;
			this._log.fine("lwc fetch done on the DB");
		} else {
			this._log.fine("lwc fetch done on the index");

		}

		ServiceDispatcher serviceDispatcher = ENOPADFactory.CreateServiceDispatcher("LWC_FETCH");
		retVal = serviceDispatcher.DispatchService(context, primarySource, jsonInput);

		this._log.exiting(CLASS_NAME, FCT_NAME);
		return retVal;

	}
    

    /**
     * The finally block writes the exit record even when dispatch throws, unlike the methods
     * written without try.
     */
    public JsonObject reParent(final Context context, JsonObject jsonInput) throws ENOPADException
    {
        try
        {
        	final String FCT_NAME = "reParent";        
            this._log.entering(CLASS_NAME, FCT_NAME);

            ServiceDispatcher serviceDispatcher = ENOPADFactory.CreateServiceDispatcher("REPARENT");
            return serviceDispatcher.DispatchService(context, SourceName.ENOPAD_3DSPACE, jsonInput);

        }
        finally {
            this._log.exiting(CLASS_NAME, "reParent");
        }

    }
    
	/**
	 * Routes like fetch, except that without "authored": true the default source is
	 * ENOPAD_3DSEARCH rather than ENOPAD_FETCH_V2.
	 */
	public JsonObject refresh(final Context context, JsonObject jsonInput) throws ENOPADException {
		final String FCT_NAME = "refresh";

		this._log.entering(CLASS_NAME, FCT_NAME);
		JsonObject retVal = null;
		// index by default
		SourceName primarySource = SourceName.ENOPAD_3DSEARCH;
		// if "authored" : child items are directly refreshed on the DB

		boolean isAuthoredPassed = jsonInput.get(ENOPADDeclarations.ENOPAD_AUTHORED) != null
				? jsonInput.getBoolean(ENOPADDeclarations.ENOPAD_AUTHORED)
				: false;

		if (isAuthoredPassed) { // with the option "authored" true
			primarySource = SourceName.ENOPAD_3DSPACE;
			this._log.fine("refresh done on the DB");
		} else {
			this._log.fine("refresh done on the index");

		}

		ServiceDispatcher serviceDispatcher = ENOPADFactory.CreateServiceDispatcher("REFRESH");
		retVal = serviceDispatcher.DispatchService(context, primarySource, jsonInput);

		this._log.exiting(CLASS_NAME, FCT_NAME);
		return retVal;

	}
	
	/**
	 * Same routing as refresh through "LWC_REFRESH"; its log records carry the name "refresh", the
	 * same as refresh.
	 */
	public JsonObject lightRefresh(final Context context, JsonObject jsonInput) throws ENOPADException {
		final String FCT_NAME = "refresh";

		this._log.entering(CLASS_NAME, FCT_NAME);
		JsonObject retVal = null;
		// index by default
		SourceName primarySource = SourceName.ENOPAD_3DSEARCH;
		// if "authored" : child items are directly refreshed on the DB

		boolean isAuthoredPassed = jsonInput.get(ENOPADDeclarations.ENOPAD_AUTHORED) != null
				? jsonInput.getBoolean(ENOPADDeclarations.ENOPAD_AUTHORED)
				: false;

		if (isAuthoredPassed) { // with the option "authored" true
			primarySource = SourceName.ENOPAD_3DSPACE;
			this._log.fine("refresh done on the DB");
		} else {
			this._log.fine("refresh done on the index");

		}

		ServiceDispatcher serviceDispatcher = ENOPADFactory.CreateServiceDispatcher("LWC_REFRESH");
		retVal = serviceDispatcher.DispatchService(context, primarySource, jsonInput);

		this._log.exiting(CLASS_NAME, FCT_NAME);
		return retVal;

	}
    
    
    public JsonObject insertExisting(final Context context, JsonObject jsonInput) throws ENOPADException
    {
        try
        {
        	final String FCT_NAME = "insertExisting";        
            this._log.entering(CLASS_NAME, FCT_NAME);

            ServiceDispatcher serviceDispatcher = ENOPADFactory.CreateServiceDispatcher("INSERTEXISTING");
            return serviceDispatcher.DispatchService(context, SourceName.ENOPAD_3DSPACE, jsonInput);

        }
        finally {
            this._log.exiting(CLASS_NAME, "insertExisting");
        }

    }    
    
	/**
	 * modify, readSettings, loadColumns, unparent, replace, reorder and getStreamURL share this
	 * try/finally shape and differ only in dispatcher key and log name.
	 */
	public JsonObject modify(final Context context, JsonObject jsonInput) throws ENOPADException {
		try {
			final String FCT_NAME = "modify";
			this._log.entering(CLASS_NAME, FCT_NAME);

			ServiceDispatcher serviceDispatcher = ENOPADFactory.CreateServiceDispatcher("MODIFY");
			return serviceDispatcher.DispatchService(context, SourceName.ENOPAD_3DSPACE, jsonInput);

		} finally {
			this._log.exiting(CLASS_NAME, "modify");

		}

	}

	public JsonObject readSettings(final Context context, JsonObject jsonInput) throws ENOPADException {
		try {
			final String FCT_NAME = "readSettings";
			this._log.entering(CLASS_NAME, FCT_NAME);

			// The dispatcher key is "READADMINSETTINGS", not the method name.
			ServiceDispatcher serviceDispatcher = ENOPADFactory.CreateServiceDispatcher("READADMINSETTINGS");
			return serviceDispatcher.DispatchService(context, SourceName.ENOPAD_3DSPACE, jsonInput);

		} finally {
			this._log.exiting(CLASS_NAME, "readSettings");

		}

	}

	public JsonObject loadColumns(final Context context, JsonObject jsonInput) throws ENOPADException {
		try {
			final String FCT_NAME = "loadColumns";
			this._log.entering(CLASS_NAME, FCT_NAME);

			ServiceDispatcher serviceDispatcher = ENOPADFactory.CreateServiceDispatcher("LOADCOLUMNS");
			return serviceDispatcher.DispatchService(context, SourceName.ENOPAD_3DSPACE, jsonInput);

		} finally {
			this._log.exiting(CLASS_NAME, "loadColumns");

		}

	}
	
	public JsonObject unparent(final Context context, JsonObject jsonInput) throws ENOPADException {
		try {
			final String FCT_NAME = "unparent";
			this._log.entering(CLASS_NAME, FCT_NAME);

			ServiceDispatcher serviceDispatcher = ENOPADFactory.CreateServiceDispatcher("UNPARENT");
			return serviceDispatcher.DispatchService(context, SourceName.ENOPAD_3DSPACE, jsonInput);

		} finally {
			this._log.exiting(CLASS_NAME, "unparent");

		}
	}
    
	public JsonObject replace(final Context context, JsonObject jsonInput) throws ENOPADException {
		try {
			final String FCT_NAME = "replace";
			this._log.entering(CLASS_NAME, FCT_NAME);

			ServiceDispatcher serviceDispatcher = ENOPADFactory.CreateServiceDispatcher("REPLACE");
			return serviceDispatcher.DispatchService(context, SourceName.ENOPAD_3DSPACE, jsonInput);

		} finally {
			this._log.exiting(CLASS_NAME, "replace");

		}
	}
	
	public JsonObject reorder(final Context context, JsonObject jsonInput) throws ENOPADException {
		try {
			final String FCT_NAME = "reorder";
			this._log.entering(CLASS_NAME, FCT_NAME);

			ServiceDispatcher serviceDispatcher = ENOPADFactory.CreateServiceDispatcher("REORDER");
			return serviceDispatcher.DispatchService(context, SourceName.ENOPAD_3DSPACE, jsonInput);

		} finally {
			this._log.exiting(CLASS_NAME, "reorder");

		}
	}
	
	public JsonObject getStreamURL(final Context context, JsonObject jsonInput) throws ENOPADException {
		try {
			// Log records use the name "streamurl", matching the "STREAMURL" dispatcher key rather
			// than the method name.
			final String FCT_NAME = "streamurl";
			this._log.entering(CLASS_NAME, FCT_NAME);

			ServiceDispatcher serviceDispatcher = ENOPADFactory.CreateServiceDispatcher("STREAMURL");
			return serviceDispatcher.DispatchService(context, SourceName.ENOPAD_3DSPACE, jsonInput);

		} finally {
			this._log.exiting(CLASS_NAME, "streamurl");

		}
	}
    
	
    /**
     * Expects {"transactions": [{"operation": ..., "params": {...}}, ...]} and returns {"results":
     * [...]} with one dispatcher result per transaction, in input order; an empty array yields
     * {"results": []}.
     */
    public JsonObject composite(final Context context, JsonObject jsonInput) throws ENOPADException
    {
        try
        {
        	final String FCT_NAME = "composite";        
            this._log.entering(CLASS_NAME, FCT_NAME);
            
            // getJsonArray returns null when "transactions" is absent, which makes the iterator
            // call throw NullPointerException; a non-array value throws ClassCastException.
            JsonArray transactions = jsonInput.getJsonArray("transactions");
            JsonArrayBuilder results = Json.createArrayBuilder();
            for (Iterator itTrans = transactions.iterator(); itTrans.hasNext();) {
                // Each element must be a JSON object, or the cast throws ClassCastException.
                JsonObject transaction = (JsonObject) itTrans.next();
                 
                ServiceDispatcher serviceDispatcher = null;

                String operation = transaction.getString("operation");
                // Only the nested "params" object reaches the dispatcher, not the whole
                // transaction; it is null when the transaction has no "params".
                JsonObject params = transaction.getJsonObject("params");
                // The comparison is case-sensitive, so only "reparent" and "insertexisting" are
                // accepted; "reParent" falls through to the exception. A new dispatcher is created
                // for every transaction.
                if("reparent".equals(operation)) {
                    serviceDispatcher = ENOPADFactory.CreateServiceDispatcher("REPARENT");
                } else if("insertexisting".equals(operation)){
                    serviceDispatcher = ENOPADFactory.CreateServiceDispatcher("INSERTEXISTING");
                } else {
                	// Throwing stops the loop: transactions already dispatched keep whatever
                	// effect they had, since nothing here undoes them, and no partial results are
                	// returned.
                	throw new IllegalArgumentException("Unsupported operation '"+operation+"'");
				}
                results.add(serviceDispatcher.DispatchService(context, SourceName.ENOPAD_3DSPACE, params));
            }
            
            JsonObjectBuilder res = Json.createObjectBuilder();
            // The literal "results" is the same string as ENOPADDeclarations.OUT_RESULTS.
            res.add("results", results);
            
            return res.build();
        }
        finally {
            // Written even when a transaction fails or the input is malformed.
            this._log.exiting(CLASS_NAME, "composite");
        }
    }
	
}
