// Stand-in for the company's common module: a resource request that also answers the filter's
// values as parameters.
package api.common.amfscp.override;

import java.util.Map;

import javax.portlet.ResourceRequest;
import javax.portlet.filter.ResourceRequestWrapper;

public class OverrideResourceRequestParam extends ResourceRequestWrapper {

	private final Map<String, Object> newParam;

	public OverrideResourceRequestParam(ResourceRequest request, Map<String, Object> newParam) {
		super(request);
		this.newParam = newParam;
	}

	@Override
	public String getParameter(String name) {
		return newParam.containsKey(name) ? String.valueOf(newParam.get(name)) : super.getParameter(name);
	}
}
