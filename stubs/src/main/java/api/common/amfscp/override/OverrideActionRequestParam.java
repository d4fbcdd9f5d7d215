// Stand-in for the company's common module: an action request that also answers the filter's
// values as parameters.
package api.common.amfscp.override;

import java.util.HashMap;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.filter.ActionRequestWrapper;

public class OverrideActionRequestParam extends ActionRequestWrapper {

	private final Map<String, String[]> params;

	public OverrideActionRequestParam(ActionRequest request, Map<String, Object> newParam) {
		super(request);
		params = OverrideResourceRequestParam.merge(request.getParameterMap(), newParam);
	}

	@Override
	public String getParameter(String name) {
		String[] values = params.get(name);
		return values == null ? null : values[0];
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return new HashMap<>(params);
	}

	@Override
	public String[] getParameterValues(String name) {
		return params.get(name);
	}
}
