// Stand-in for the company's common module: an action request that also answers the filter's
// values as parameters.
package api.common.amfscp.override;

import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.filter.ActionRequestWrapper;

public class OverrideActionRequestParam extends ActionRequestWrapper {

	private final Map<String, Object> newParam;

	public OverrideActionRequestParam(ActionRequest request, Map<String, Object> newParam) {
		super(request);
		this.newParam = newParam;
	}

	@Override
	public String getParameter(String name) {
		return newParam.containsKey(name) ? String.valueOf(newParam.get(name)) : super.getParameter(name);
	}
}
