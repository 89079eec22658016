package br.com.quabelix.hcm.clocking.collector.config;

import org.jasypt.encryption.StringEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.iv.RandomIvGenerator;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * Beans compartilhados: o criptografador do appSecret e o RestTemplate das chamadas à plataforma.
 */
@Configuration
public class ApplicationBeansConfig {

  /**
   * Criptografador do appSecret. A senha vem de {@code jasypt.encryptor.password}, definida pela
   * variável de ambiente {@code JASYPT_ENCRYPTOR_PASSWORD}.
   */
  @Bean(name = "jasyptStringEncryptor")
  public StringEncryptor jasyptStringEncryptor(@Value("${jasypt.encryptor.password:}") String password) {
    StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
    encryptor.setAlgorithm("PBEWITHHMACSHA512ANDAES_256");
    // A random IV makes each encryption of the same secret come out different, so stored values
    // can only be checked by decrypting them.
    encryptor.setIvGenerator(new RandomIvGenerator());
    // An empty property leaves the password unset. The bean is still created, but jasypt then
    // refuses to encrypt or decrypt.
    if (!password.isEmpty()) {
      encryptor.setPassword(password);
    }
    return encryptor;
  }

  @Bean
  public RestTemplate restTemplate() {
    return new RestTemplate();
  }
}
