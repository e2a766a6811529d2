/*
 * Stand-in for the platform: the CloudView index, which answers from the same in-memory data
 * as the 3DSpace database, in the shape the database services answer.
 */
package com.lanvebex.federated_search.fetch_utils;

import java.util.ArrayList;
import java.util.List;

/** The parameters of an index fetch. */
public class FetchQueryParam {

	private List<String> _selectFile = new ArrayList<String>();
	private List<String> _selectPredicate = new ArrayList<String>();
	private List<String> _resourceIds = new ArrayList<String>();
	private String _label;
	private boolean _withSynthesis;
	private String _fcsUrlMode;

	public void setSelectFile(List<String> selectFile) {
		_selectFile = selectFile;
	}

	public void setSelectPredicate(List<String> selectPredicate) {
		_selectPredicate = selectPredicate;
	}

	public void setResourceID(List<String> resourceIds) {
		_resourceIds = resourceIds;
	}

	public void setLabel(String label) {
		_label = label;
	}

	public void setWithSynthesis(boolean withSynthesis) {
		_withSynthesis = withSynthesis;
	}

	public void setFCSURLMode(String fcsUrlMode) {
		_fcsUrlMode = fcsUrlMode;
	}

	public List<String> getSelectFile() {
		return _selectFile;
	}

	public List<String> getSelectPredicate() {
		return _selectPredicate;
	}

	public List<String> getResourceID() {
		return _resourceIds;
	}
}
