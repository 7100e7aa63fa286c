/*
 * Routes a controller/method path to a public method of a registered bean and invokes it. init
 * scans the given beans once and keeps, for each bean, only its public methods whose return type
 * is named ZenResult. These go into a static map keyed by a lowercased name taken from the class,
 * plus the built-in Zeto bean under zeto. execute splits the path, checks the HTTP verb against
 * MethodType, then login and roles from the bean class's AccessRole, builds arguments by parameter
 * type and invokes reflectively. Refusals come back as ZenResult values, and init must run before
 * execute or every route answers 404.
 */
package com.eldatra.executor;

import com.sylemex.kit.PatternKit;
import com.sylemex.kit.ReflectKit;
import com.sylemex.kit.StringKit;
import com.sylemex.mvc.http.Request;
import com.sylemex.mvc.http.Response;
import com.eldatra.ZenCookie;
import com.eldatra.ZenData;
import com.eldatra.ZenEnvironment;
import com.eldatra.ZenFiles;
import com.eldatra.ZenResult;
import com.eldatra.ZenSession;
import com.eldatra.annotation.AccessRole;
import com.eldatra.annotation.MethodType;
import com.eldatra.controller.Zeto;
import com.eldatra.domain.MethodMap;
import com.eldatra.domain.ZenAction;
import com.eldatra.domain.ZenMethod;
import com.eldatra.domain.ZenRole;
import com.eldatra.domain.ZenUser;
import com.eldatra.kit.TagKit;
import com.eldatra.util.RequestUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 普通调用入口
 */
public class DoExecutor {

    private static final Logger log = LoggerFactory.getLogger(DoExecutor.class);
    /**
     * Static and shared by all instances; init fills it and execute only reads it, so registration
     * has to finish before requests arrive.
     */
    private static Map<String, MethodMap> routeMap = new HashMap<>();
    private static final String sessionName = "_session";
    private static final Zeto zeto = new Zeto();

    /**
     * Matches on the simple name of the return type, so any class called ZenResult qualifies; keys
     * are lowercased method names, matching the lowercased URI segment execute looks up.
     */
    private static void addMethods(String controllerName, Object bean) {
        MethodMap methodMap = new MethodMap(bean);
        Method[] methods = bean.getClass().getMethods();
        for (Method method : methods) {
            String returnType = method.getReturnType().getSimpleName();
            if (returnType.equals("ZenResult")) {
                String methodName = method.getName().toLowerCase();
                methodMap.put(methodName, method);
            }
        }
        routeMap.put(controllerName, methodMap);
    }

    public static void init(String packagePath, List<Object> beans) {
        for (Object bean : beans) {
            String controllerName = bean.getClass().getName();
            if (!controllerName.contains(packagePath)) {
                continue;
            }
            // Strips the package prefix and its dot, then keeps the last segment: with packagePath
            // com.app.ctl, class com.app.ctl.admin.DeviceCtl becomes admin.devicectl, then
            // devicectl, which is the first URI segment that reaches it.
            controllerName = controllerName.substring(packagePath.length() + 1).toLowerCase();
            if (controllerName.contains(".")) {
                controllerName = controllerName.substring(controllerName.lastIndexOf(".") + 1);
            }
            addMethods(controllerName, bean);
        }
        // Registered after the scanned beans, so it replaces any scanned bean that also maps to
        // zeto.
        addMethods("zeto", zeto);
    }

    /**
     * 开始执行
     *
     * @param uri      形如 device/list ,已经去掉开头的斜杠和后缀
     */
    public ZenResult execute(Request request, Response response, String uri, ZenData data, ZenUser user) {
        return execute(request, response, uri, data, user, true);
    }

    public ZenResult execute(Request request, Response response, String uri, ZenData data, ZenUser user, boolean checkMethod) {
        // Only the first two segments choose the route, e.g. device/list/7 goes to controller
        // device, method list; the full uri still goes to any String parameter.
        String[] uris = uri.split("/");
        if (uris.length < 2) {
            return Result404();
        }
        String controllerName = uris[0].toLowerCase();
        String methodName = uris[1].toLowerCase();

        MethodMap methodMap = routeMap.get(controllerName);
        if (methodMap == null) {
            return Result404();
        }
        Method method = methodMap.get(methodName);
        if (method == null) {
            return Result404();
        }
        // Without MethodType only POST passes; with it, the request verb must equal the declared
        // one unless that is ALL.
        if(checkMethod){
            MethodType methodType = method.getAnnotation(MethodType.class);
            String httpMethod = request.method();
            if (methodType == null) {
                if (!httpMethod.equals(ZenMethod.POST.getValue())) {
                    return ZenResult.fail("http请求类型错误，默认类型为:POST");
                }
            } else {
                String methodTypeStr = methodType.value().getValue();
                if (!methodTypeStr.equals(ZenMethod.ALL.getValue()) && !httpMethod.equals(methodTypeStr)) {
                    return ZenResult.fail("http请求类型错误，要求类型为:" + methodTypeStr);
                }
            }
        }
        Object target = methodMap.getBean();
        // Permissions come from the bean's class, not the method, and a class without AccessRole
        // is refused even for guests.
        AccessRole accessRole = target.getClass().getAnnotation(AccessRole.class);
        if (accessRole == null) {
            return ZenResult.noPermision();
        }
        int roleValue = accessRole.value().value();
        // Levels above GUEST need a user; DEV also refuses to run online, and every level except
        // USER needs the user to carry that role's tag.
        if (roleValue > ZenRole.GUEST.value()) {
            //要求账户权限
            if (user == null) {
                return ZenResult.noLogin();
            }
            if (roleValue == ZenRole.DEV.value() && ZenEnvironment.isOnline()) {
                return ZenResult.fail("线上环境不能运行");
            }
            //不是超级管理员或者没有权限
            if (roleValue != ZenRole.USER.value() && !user.hasTag(accessRole.value())) {
                return ZenResult.noPermision();
            }
        }
        // A positive roles value is a second gate: access is granted if any role index within
        // ZenRole.rangle() is contained, per TagKit, both in roles and in the user's tag.
        long roles = accessRole.roles();
        if (roles > 0) {
            if (user == null) {
                return ZenResult.noLogin();
            }
            boolean hasAuth = false;
            //检测权限
            int roleRangle[] = ZenRole.rangle();
            for (int i = roleRangle[0]; i <= roleRangle[1]; i++) {
                if (TagKit.contain(roles, i) && TagKit.contain(user.getTag(), i)) {
                    hasAuth = true;
                    break;
                }
            }
            if (!hasAuth) {
                return ZenResult.noPermision();
            }
        }
        Parameter[] parameters = method.getParameters();
        try {
            Object returnParam;
            if (parameters.length > 0) {
                Object[] args = getArgs(parameters, request, response, user, data, uri);
                returnParam = ReflectKit.invokeMethod(target, method, args);
            } else {
                returnParam = ReflectKit.invokeMethod(target, method);
            }
            // The cast holds because addMethods registers only methods returning ZenResult; any
            // exception, including one thrown inside the target, is logged and returned as an
            // error result.
            return (ZenResult) returnParam;
        } catch (Exception e) {
            log.error("", e);
            return ZenResult.error(e);
        }
    }

    /**
     * Marked FATAL, which makes the batch handler in Invoke stop at a missing route.
     */
    private ZenResult Result404() {
        return ZenResult.fail("404 error").setAction(ZenAction.FATAL);
    }

    /**
     * 获取参数
     */
    private Object[] getArgs(Parameter[] parameters, Request request, Response response, ZenUser user, ZenData data, String path) {
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            String argTypeName = parameters[i].getType().getSimpleName();
            if (argTypeName.equals("ZenData")) {
                args[i] = data;
            } else if (argTypeName.equals("ZenUser")) {
                if (user == null) {
                    // Reassigns the local user, so a ZenSession parameter later in the list sees
                    // the user looked up here.
                    user = RequestUtil.getUser(request);
                }
                args[i] = user;
            } else if (argTypeName.equals("ZenCookie")) {
                //cookie
                args[i] = new ZenCookie(request.cookies());
            } else {
                if (argTypeName.equals("ZenFiles")) {
                    args[i] = new ZenFiles(request.fileItems());
                }
                if (argTypeName.equals("Request")) {
                    args[i] = request;
                }
                if (argTypeName.equals("Response")) {
                    args[i] = response;
                }
                if(argTypeName.equals("String")){
                    args[i] = path;
                }
                if(argTypeName.equals("ZenSession")){
                    if(user == null){
                        // Anonymous callers keep a session id in the _session cookie; a missing or
                        // malformed id is replaced by a fresh object id written back as a cookie,
                        // while logged-in users use their uid.
                        String sesionId = request.cookie(sessionName);
                        if(!PatternKit.isObjectId(sesionId)){
                            sesionId = StringKit.objectId();
                            response.cookie(sessionName, sesionId);
                        }
                        args[i] = new ZenSession(sesionId);
                    }else{
                        args[i] = new ZenSession(user.getUid());
                    }
                }
            }
        }
        return args;
    }

}
