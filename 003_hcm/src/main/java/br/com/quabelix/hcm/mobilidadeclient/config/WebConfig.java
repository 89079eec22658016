package br.com.quabelix.hcm.mobilidadeclient.config;

import br.com.quabelix.hcm.mobilidade.client.servelet.FilterCookie;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WebConfig {

    /**
     * O FilterCookie fica fora do pacote escaneado: é registrado aqui para a página e os seus
     * arquivos, não para os caminhos REST (/api e os do Spring Data REST), que ele encaminharia
     * para o index.html.
     */
    @Bean
    public FilterRegistrationBean<FilterCookie> filterCookie() {
        FilterRegistrationBean<FilterCookie> registration = new FilterRegistrationBean<>(new FilterCookie());
        // Only the root, index.html and these asset extensions pass through the filter. A new
        // asset type needs its pattern here, or the filter never sees it.
        registration.addUrlPatterns("/", "/index.html", "*.css", "*.js", "*.png", "*.svg", "*.jpg", "*.eot", "*.ttf",
                "*.woff", "*.woff2", "*.otf");
        return registration;
    }
}
