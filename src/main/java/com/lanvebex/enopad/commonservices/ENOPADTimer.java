/*
 * Records nanosecond start and end times of named tasks under a per-run service id and logs their
 * durations. startService must come first: it makes a random id and the two empty task maps for
 * it; start and end then store System.nanoTime() for a task, and flush reports each started task
 * and removes all state for that id. getInstance returns one lazily created shared instance.
 */
package com.lanvebex.enopad.commonservices;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class ENOPADTimer {

	/*
	 * Logger accessor.
	 */
	private static final Logger _log = Logger.getLogger("com.lanvebex.enopad.services");

	/*
	 * List of date for each task of all services
	 */
	private final Map<String,Map<String,Long>> _start = new ConcurrentHashMap<String,Map<String,Long>>(); // Beginning of each task
	private final Map<String,Map<String,Long>> _end = new ConcurrentHashMap<String,Map<String,Long>>(); // End of each task

	/*
	 * List of services
	 */
	private final Map<String,String> _services = new ConcurrentHashMap<String,String>();

	/**
	 * Singleton instance constructor (lazy initialization)
	 */
	private static class TimerHolder {
		private static final ENOPADTimer INSTANCE = new ENOPADTimer();
	}

	/**
	 * public method to access to the singleton instance
	 * @return the singleton instance
	 */
	public static ENOPADTimer getInstance() {
		return TimerHolder.INSTANCE;
	}

	/**
	 * Constructor
	 */
	protected ENOPADTimer(){
		_log.entering(this.getClass().getName(),"Ctor");
		_log.exiting(this.getClass().getName(),"Ctor");
	}


	public void start(String serviceId, String taskId){
		// An unknown serviceId is ignored, and a second start for the same task keeps only the
		// later time.
		if(_start.get(serviceId) != null) _start.get(serviceId).put(taskId, System.nanoTime());	

	}

	public void end(String serviceId, String taskId){
		if(_start.get(serviceId) != null) _end.get(serviceId).put(taskId, System.nanoTime());
	}

	public String startService(String serviceName){
		String serviceId = UUID.randomUUID().toString();
		_services.put(serviceId, serviceName);
		_start.put(serviceId, new ConcurrentHashMap<String,Long>());
		_end.put(serviceId, new ConcurrentHashMap<String,Long>());
		return serviceId;
	}

	public void flush(String serviceId){
		if(_services.containsKey(serviceId)){

			String res = "\nDuration times for '" + _services.get(serviceId)+"' service :\n";
			Map<String,Long> s_task = _start.get(serviceId);
			Map<String,Long> e_task = _end.get(serviceId);
			// Only tasks with a start time are walked, so a task that was only ended never appears
			// in the report.
			for( Map.Entry<String,Long> entry : s_task.entrySet()){
				String taskId = entry.getKey();
				if(e_task.containsKey(taskId)){
					// Converts nanoseconds to whole milliseconds, e.g. 2,500,000,000 ns gives 2500
					// ms.
					long duration = (e_task.get(taskId)-entry.getValue())/1000000;
					// Minutes wrap at 60, so 3,700,000 ms (61 min 40 s) prints as 1 mn 40 s 0 ms.
					res += "Duration time / " + taskId + " : "
							+ String.format("%1$2d mn %2$2d s %3$3d ms",(duration/(1000*60))%60,(duration/1000)%60,duration%1000)+"\n";
				}
				else {
					res += "Error - Task '" + taskId + "' still in progress. Duration time cannot be computed.\n";
				}
			}
			// Once removed, a second flush for the same id logs "Service not found.".
			_start.remove(serviceId); _end.remove(serviceId); _services.remove(serviceId);

			_log.severe(res);
		}
		else {
			_log.severe("Service not found.");
		}

	}
}
