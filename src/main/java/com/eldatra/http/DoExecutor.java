/*
 * Routes ".do" requests to controller beans and invokes the matching method by reflection. init
 * must run first: it fills the shared static routeMap, keyed by each bean's class path relative to
 * packagePath, with that bean's methods whose return type's simple name is ZenResult. execute
 * splits the uri into controller path and method name, enforces the HTTP method from MethodType,
 * then the class-level AccessRole check. It then builds arguments through getArgs, invokes the
 * method and copies the result's cookies onto the response. A null return means no route matched.
 */
package com.eldatra.http;

import com.sylemex.kit.ReflectKit;
import com.sylemex.mvc.http.Cookie;
import com.sylemex.mvc.http.Request;
import com.sylemex.mvc.http.Response;
import com.eldatra.ZenCookie;
import com.eldatra.ZenEnvironment;
import com.eldatra.ZenFiles;
import com.eldatra.ZenResult;
import com.eldatra.annotation.AccessRole;
import com.eldatra.annotation.MethodType;
import com.eldatra.domain.Flags;
import com.eldatra.domain.MethodMap;
import com.eldatra.domain.ZenAction;
import com.eldatra.domain.ZenMethod;
import com.eldatra.domain.ZenUser;
import com.eldatra.util.RequestUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DoExecutor {
	
	/**
	 * Static, so every DoExecutor instance shares it; init writes it and execute only reads it.
	 */
	private static Map<String,MethodMap> routeMap = new HashMap<String,MethodMap>();
	
	/**
	 * 模块初始化
	 * 模块/类名/方法名称，方法返回值必须为ZenResult
	 * @param packagePath
	 * @param beans
	 */
	public static void init(String packagePath,List<Object> beans){
		//类似：home/msg/home模块、类名、方法名，可以作为do访问地址
		for(Object bean:beans){
			String controllerName = bean.getClass().getName();
			// Beans whose class name does not include packagePath are not routed at all.
			if(!controllerName.contains(packagePath)){
				continue;
			}
			//home/msg/home
			controllerName = controllerName.substring(packagePath.length()+1).toLowerCase().replace(".", "/");
			MethodMap methodMap = new MethodMap(bean);
			Method[] methods = bean.getClass().getMethods();
			for(Method method:methods){
				// Matched by simple name only, so any return type called ZenResult qualifies.
				String returnType = method.getReturnType().getSimpleName();
				//返回值为ZenResult类型的方法才能作为入口方法
				if(!returnType.equals("ZenResult")){
					continue;
				}
				// Lowercased, so method names differing only in case map to the same key.
				String methodName = method.getName().toLowerCase();
				methodMap.put(methodName, method);
			}
			// A later bean resolving to the same path replaces the earlier one.
			routeMap.put(controllerName, methodMap);
		}
	}
	
	/**
	 * uri arrives without the leading "/" and the ".do" suffix, e.g. "home/msg/list" gives
	 * controller "home/msg" and method "list". It must contain a "/", since with none substring(0,
	 * -1) throws.
	 */
	public ZenResult execute(Request request,Response response,String uri){
		
		//解析模块，类，方法
		//此处为转小写
		Integer idx = uri.lastIndexOf("/");
		
		String controllerName = uri.substring(0, idx).toLowerCase();
		String methodName = uri.substring(idx+1).toLowerCase();
		MethodMap methodMap = routeMap.get(controllerName);
		if(methodMap == null){
			// Null tells the caller the route is unknown, which it reports as a 404 result.
			return null;
		}
		//获取注册的方法
		Method method = methodMap.get(methodName);
		if(method == null){
			return null;
		}
		
		//检查MethodType标注，如果没有，POST; 否则遵循其要求
		MethodType methodType = method.getAnnotation(MethodType.class);
		String httpMethod = request.method();
		if(methodType != null){
			// ALL accepts any verb, but an OPTIONS preflight returns the OPTIONS action without
			// invoking the method.
			if(methodType.value().getValue().equals(ZenMethod.ALL.getValue())){	//允许所有方法，只需要检查options请求
				if(httpMethod.equals(ZenMethod.OPTIONS.getValue())){
					return ZenResult.success().setAction(ZenAction.OPTIONS);
				}
			}else{
				if(!httpMethod.equals(methodType.value().getValue())){	//post, get
					return ZenResult.fail("http请求类型错误，要求类型为:"+methodType.value());
				}
			}
		}else{
			// With no MethodType annotation only POST is accepted.
			if(!httpMethod.equals(ZenMethod.POST.getValue())){	//不允许非POST请求
				return ZenResult.fail("http请求类型错误，默认类型为:POST");
			}
		}
		
		//方法功能会在参数部分涉及登录用户信息，该信息只能从request获取
		//对方法所在的类进行权限检查
		Object target = methodMap.getBean();
		AccessRole accessRole = target.getClass().getAnnotation(AccessRole.class);
		// Stays null unless the role check loads it; getArgs reuses it to avoid a second lookup.
		ZenUser user = null;
		if(accessRole != null){	//如果存在权限标签
			// Role values: above 1 requires a login, exactly 2 accepts any logged-in user, above 2
			// also requires that bit in the user's tag flags. 0 is refused online, and 1 or lower
			// has no check.
			int roleValue = accessRole.value().getValue();
			if(roleValue > 1){	//大于普通用户要求
				user = RequestUtil.getUser(request);
				if(user == null){
					return ZenResult.noLogin();
				}
				if(roleValue != 2){	//需要检查用户标记位
					Flags flags = Flags.build(user.getTag());
					if(!flags.hasTag(accessRole.value().getValue())){
						return ZenResult.noPermision();
					}
				}
			}else if(roleValue == 0 && ZenEnvironment.isOnline()){	//内测模块，只能在线下使用
				return ZenResult.fail("线上环境不能运行");
			}
		}
		
		//参数类别有：ZenData，ZenUser，ZenCookie，ZenFiles，Request，Response
		//直接由request构建function所需参数
		Parameter[] parameters = method.getParameters();
		Object returnParam;
		ZenResult result;
		try{
			if(parameters.length > 0){
				Object[] args = getArgs(parameters,request,response,user);
				returnParam = ReflectKit.invokeMethod(target, method, args);
			}else{
				returnParam = ReflectKit.invokeMethod(target, method);
			}
			// Any exception from the invocation, this cast or the cookie copying is turned into
			// ZenResult.error.
			result = (ZenResult) returnParam;
			// Cookies attached to the result are written to the response before it is returned.
			if(result.getCookies() != null){
				for(Cookie cookie:result.getCookies()){
					response.cookie(cookie);
				}
			}
			return result;
		}catch(Exception e){
			return ZenResult.error(e);
		}
	}
	
	/**
	 * 返回参数数组
	 * @param parameters: method参数
	 * @param request
	 * @param response
	 * @param user
	 * @return
	 */
	private Object[] getArgs(Parameter[] parameters,Request request,Response response,ZenUser user){
		// Arguments are matched by the parameter type's simple name; an unrecognised type leaves
		// its slot null.
		Object[] args = new Object[parameters.length];
		for(Integer i=0;i<parameters.length;i++){
			String argTypeName = parameters[i].getType().getSimpleName();
			if(argTypeName.equals("ZenData")){
				args[i] = request.parameters();
			}else if(argTypeName.equals("ZenUser")){
				// Loaded lazily when the access check did not fetch it, and may still be null for
				// an anonymous request.
				if(user == null){
					user = RequestUtil.getUser(request);
				}
				args[i] = user;
			}else if(argTypeName.equals("ZenCookie")){
				args[i] = new ZenCookie(request.cookies());
			}else if(argTypeName.equals("ZenFiles")){
				args[i] = new ZenFiles(request.fileItems());
			}else if(argTypeName.equals("Request")){
				args[i] = request;
			}else if(argTypeName.equals("Response")){
				args[i] = response;
			}
		}
		return args;
	}

	
}
