// Stand-in for the company's common module: a resource request that also answers the filter's
// values as parameters.
package api.common.amfscp.override;

import java.util.HashMap;
import java.util.Map;

import javax.portlet.ResourceRequest;
import javax.portlet.filter.ResourceRequestWrapper;

public class OverrideResourceRequestParam extends ResourceRequestWrapper {

	private final Map<String, String[]> params;

	public OverrideResourceRequestParam(ResourceRequest request, Map<String, Object> newParam) {
		super(request);
		params = merge(request.getParameterMap(), newParam);
	}

	static Map<String, String[]> merge(Map<String, String[]> params, Map<String, Object> newParam) {
		Map<String, String[]> merged = new HashMap<>(params);
		newParam.forEach((name, value) -> merged.put(name, new String[] {String.valueOf(value)}));
		return merged;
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
