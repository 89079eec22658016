/*
 * Routes browser requests for the client's web front end: paths ending in a listed static-asset
 * suffix continue down the filter chain, and every other HTTP path is forwarded to /index.html.
 * Each HTTP response first gets a cookie holding the configured server port, read from
 * ReadersConfig. Non-HTTP requests stop here and are never passed on.
 */
package br.com.quabelix.hcm.mobilidade.client.servelet;

import br.com.quabelix.hcm.mobilidadeclient.updater.ReadersConfig;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterCookie implements Filter {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilterCookie.class);
    /**
     * Suffixes are compared with endsWith on the servlet path, so entries with or without a
     * leading dot both match, e.g. "woff" matches "/fonts/a.woff".
     */
    static List<String> allowed = Arrays.asList(".css", ".js", ".png", ".svg", ".jpg", "eot", "ttf", "woff", "woff2", "otf", "ttf");
    private static final String INDEX_HTML = "/index.html";

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        LOGGER.info("########## Initiating Custom filter ##########");
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        if (!(servletRequest instanceof HttpServletRequest)) { // <= make sure it's HTTP
            return;
        }

        var req = (HttpServletRequest) servletRequest;
        var res = (HttpServletResponse) servletResponse;
        // Carriage returns and line feeds are stripped so the port text cannot split the
        // Set-Cookie header into extra header lines.
        String serverPort = ReadersConfig.getServerPort().replaceAll("[\r\n]", "");
        // max-age 31536000 seconds is 365 × 86400, one year; Path=/ sends the cookie with every
        // path of the application.
        res.setHeader("Set-Cookie", "br.com.quabelix.mobilidade.client.backend=" + serverPort + "; Path=/; max-age=31536000;");

        if (isAllowed(req)) {
            filterChain.doFilter(servletRequest, servletResponse);
        } else {
            // Any other path, e.g. "/employees/42", is served the single-page entry file, which
            // then handles the route itself.
            req.getRequestDispatcher(INDEX_HTML).forward(servletRequest,servletResponse);
        }
    }

    private static boolean isAllowed(HttpServletRequest req) {
        // Returns true on the first matching suffix, e.g. "/assets/app.js" stops at ".js"; an
        // empty servlet path matches nothing.
        for (String path : allowed) {
            if (req.getServletPath().endsWith(path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void destroy() {
        LOGGER.info("########## Destroying Custom filter ##########");
    }

}
