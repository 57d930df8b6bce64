/*
 * Stand-in for the webhandle host, written from the handles of this project: it serves the handle classes
 * named in its arguments on Jetty, on loopback, behind BASIC sign-in over a users file (a stand-in too).
 * Each request gets an EntityManager in a transaction, a Location, RequestMessages and its own resources.
 */
package com.emergentideas.webhandle;

import com.emergentideas.webhandle.assumptions.oak.ParmManipulator;
import com.emergentideas.webhandle.assumptions.oak.RequestMessages;
import com.emergentideas.webhandle.output.Show;
import com.emergentideas.webhandle.output.Template;
import com.emergentideas.webhandle.output.Wrap;
import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.MustacheFactory;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;

public class Host extends HttpServlet {

	protected static final Pattern VARIABLE = Pattern.compile("\\{(\\w+)(?::([^}]+))?\\}");
	
	protected EntityManagerFactory entityManagerFactory = Persistence.createEntityManagerFactory("inspect", System.getProperties());
	protected MustacheFactory templates = new DefaultMustacheFactory("templates");
	protected List<Class<?>> handles = new ArrayList<Class<?>>();
	
	public static void main(String[] args) throws Exception {
		start(Integer.getInteger("port", 8080), args).join();
	}
	
	/** Serves the named handle classes on the loopback port (0: any free one). */
	public static Server start(int port, String... handleClassNames) throws Exception {
		Host host = new Host();
		for(String name : handleClassNames) {
			host.handles.add(Class.forName(name));
		}
		
		Constraint signedIn = new Constraint(Constraint.__BASIC_AUTH, Constraint.ANY_AUTH);
		signedIn.setAuthenticate(true);
		ConstraintMapping everything = new ConstraintMapping();
		everything.setPathSpec("/*");
		everything.setConstraint(signedIn);
		ConstraintSecurityHandler security = new ConstraintSecurityHandler();
		security.addConstraintMapping(everything);
		security.setAuthenticator(new BasicAuthenticator());
		security.setLoginService(new HashLoginService("inspect", System.getProperty("users", "stubs/users.properties")));
		
		ServletContextHandler context = new ServletContextHandler();
		context.setSecurityHandler(security);
		context.addServlet(new ServletHolder(host), "/*");
		
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		server.setHandler(context);
		server.start();
		return server;
	}
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
		for(Class<?> handle : handles) {
			Path prefix = handle.getAnnotation(Path.class);
			for(Method method : handle.getMethods()) {
				Path methodPath = method.getAnnotation(Path.class);
				if(methodPath == null || !allows(method, request.getMethod())) {
					continue;
				}
				Map<String, String> variables = match((prefix == null ? "" : prefix.value()) + methodPath.value(), path);
				if(variables != null) {
					call(handle, method, variables, request, response);
					return;
				}
			}
		}
		response.setStatus(404);
	}
	
	protected boolean allows(Method method, String httpMethod) {
		boolean get = method.isAnnotationPresent(GET.class), post = method.isAnnotationPresent(POST.class);
		return (!get && !post) || (get && httpMethod.equals("GET")) || (post && httpMethod.equals("POST"));
	}
	
	/** The path's variables when it matches the template, else null. */
	protected Map<String, String> match(String template, String path) {
		List<String> names = new ArrayList<String>();
		StringBuffer regex = new StringBuffer();
		Matcher variable = VARIABLE.matcher(template);
		while(variable.find()) {
			names.add(variable.group(1));
			String pattern = variable.group(2) == null ? "[^/]+" : variable.group(2);
			variable.appendReplacement(regex, Matcher.quoteReplacement("(?<" + variable.group(1) + ">" + pattern + ")"));
		}
		variable.appendTail(regex);
		Matcher matched = Pattern.compile(regex.toString()).matcher(path);
		if(!matched.matches()) {
			return null;
		}
		Map<String, String> variables = new HashMap<String, String>();
		for(String name : names) {
			variables.put(name, matched.group(name));
		}
		return variables;
	}
	
	protected void call(Class<?> handleClass, Method method, Map<String, String> variables,
			HttpServletRequest request, HttpServletResponse response) throws ServletException {
		RolesAllowed roles = handleClass.getAnnotation(RolesAllowed.class);
		if(roles != null && !List.of(roles.value()).stream().anyMatch(request::isUserInRole)) {
			response.setStatus(403);
			return;
		}
		
		EntityManager entityManager = entityManagerFactory.createEntityManager();
		try {
			entityManager.getTransaction().begin();
			Location location = new Location();
			RequestMessages messages = new RequestMessages();
			Map<Class<?>, Object> resources = new HashMap<Class<?>, Object>();
			resources.put(EntityManager.class, entityManager);
			Object handle = resource(handleClass, resources, location);
			
			Parameter[] parameters = method.getParameters();
			Object[] args = new Object[parameters.length];
			for(int i = 0; i < parameters.length; i++) {
				Class<?> type = parameters[i].getType();
				String name = parameters[i].getName();
				args[i] = type == Location.class ? location
						: type == RequestMessages.class ? messages
						: type == ParmManipulator.class ? new ParmManipulator(request.getParameterMap())
						: type == HttpServletRequest.class ? request
						: type == HttpServletResponse.class ? response
						: ParmManipulator.convert(variables.containsKey(name) ? variables.get(name) : request.getParameter(name), type);
			}
			
			Object result = method.invoke(handle, args);
			entityManager.getTransaction().commit();
			
			if(result instanceof Show) {
				response.sendRedirect(((Show) result).getUrl());
			} else if(result instanceof String && method.isAnnotationPresent(Template.class)) {
				String page = render((String) result, location.getScopes());
				Wrap wrap = method.getAnnotation(Wrap.class);
				if(wrap != null) {
					Location outer = new Location();
					outer.put("body", page);
					outer.add(messages);
					page = render(wrap.value(), outer.getScopes());
				}
				response.setContentType("text/html; charset=UTF-8");
				response.getWriter().write(page);
			}
		} catch(Exception e) {
			if(entityManager.getTransaction().isActive()) {
				entityManager.getTransaction().rollback();
			}
			throw new ServletException(e instanceof InvocationTargetException ? e.getCause() : e);
		} finally {
			entityManager.close();
		}
	}
	
	/** Makes the type, fills its @Resource fields by type and calls its @Init methods; one instance a type a request. */
	protected Object resource(Class<?> type, Map<Class<?>, Object> resources, Location location) throws Exception {
		Object made = resources.get(type);
		if(made != null) {
			return made;
		}
		made = type.getDeclaredConstructor().newInstance();
		resources.put(type, made);
		for(Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
			for(Field field : c.getDeclaredFields()) {
				if(field.isAnnotationPresent(Resource.class)) {
					field.setAccessible(true);
					field.set(made, resource(field.getType(), resources, location));
				}
			}
		}
		for(Method method : type.getMethods()) {
			if(method.isAnnotationPresent(Init.class)) {
				method.invoke(made, location);
			}
		}
		return made;
	}
	
	protected String render(String name, List<Object> scopes) {
		StringWriter page = new StringWriter();
		templates.compile(name + ".html").execute(page, scopes);
		return page.toString();
	}
}
