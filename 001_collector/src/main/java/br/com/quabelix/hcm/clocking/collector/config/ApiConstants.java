package br.com.quabelix.hcm.clocking.collector.config;

/**
 * Constantes centralizadas para a aplicação.
 * Contém todas as constantes usadas em toda a aplicação.
 */
public final class ApiConstants {

  // Códigos de Status HTTP
  public static final Integer HTTP_OK = 200;
  public static final Integer HTTP_CREATED = 201;
  public static final Integer HTTP_NO_CONTENT = 204;
  public static final Integer HTTP_BAD_REQUEST = 400;
  public static final Integer HTTP_UNAUTHORIZED = 401;
  public static final Integer HTTP_FORBIDDEN = 403;
  public static final Integer HTTP_NOT_FOUND = 404;
  public static final Integer HTTP_INTERNAL_ERROR = 500;

  // Faixas de códigos de status HTTP
  public static final Integer HTTP_SUCCESS_MIN = 200;
  /**
   * Exclusive upper bound: a status is a success when it is at least 200 and below 300.
   */
  public static final Integer HTTP_SUCCESS_MAX = 300;
  public static final Integer HTTP_CLIENT_ERROR_MIN = 400;
  /**
   * Exclusive like the success range, so 500 falls in the server range rather than the client
   * range.
   */
  public static final Integer HTTP_CLIENT_ERROR_MAX = 500;
  public static final Integer HTTP_SERVER_ERROR_MIN = 500;

  // Caminhos da API
  public static final String BRIDGE_BASE_PATH = "/t/quabelix.com.br/bridge/1.0/rest";

  // Endpoints de Autenticação (usando constantes de caminho base)
  public static final String ENDPOINT_LOGIN_WITH_KEY =
      BRIDGE_BASE_PATH + "/platform/authentication/actions/loginWithKey";
  public static final String ENDPOINT_LOGIN =
      BRIDGE_BASE_PATH + "/platform/authentication/actions/login";
  public static final String ENDPOINT_VALIDATE_TOKEN =
      BRIDGE_BASE_PATH + "/platform/authentication/validate";

  // Endpoints do Blob Service (usando constantes de caminho base)
  public static final String ENDPOINT_BLOB_REQUEST_UPLOAD =
      BRIDGE_BASE_PATH
          + "/hcm_clocking_event_time_evaluation/integrator/actions/blobServiceRequestUploadFile";

  // Endpoints do Clocking Event Reader (usando constantes de caminho base)
  public static final String ENDPOINT_CLOCKING_READER =
      BRIDGE_BASE_PATH
          + "/hcm_clocking_event_time_evaluation/integrator/actions/clockingEventReader";

  // Endpoints do Clocking Event Collector
  public static final String ENDPOINT_COLLECTOR_QUERY =
      BRIDGE_BASE_PATH
          + "/hcm_clocking_event_collector_foundation/general/entities/collector"
          + "?size=99&offset=0&displayfields=id,code,name,collectorLayout.id,fileType&filter=%s";

  // Cabeçalhos HTTP
  public static final String HEADER_AUTHORIZATION = "Authorization";
  public static final String HEADER_CONTENT_TYPE = "Content-Type";
  public static final String HEADER_ACCEPT = "Accept";

  // Prefixo Bearer
  public static final String BEARER_PREFIX = "Bearer ";

  // Tipos de Conteúdo
  public static final String CONTENT_TYPE_JSON = "application/json";
  public static final String CONTENT_TYPE_OCTET = "application/octet-stream";

  // Configurações de Cache
  public static final Integer TOKEN_CACHE_EXPIRATION_HOURS = 24;

  // Configurações Padrão
  public static final Integer MAX_RETRY_COUNT = 10;
  /**
   * Separate from COLLECTOR_API_SIZE: this is the batch size, and the other is the page size sent
   * to the API.
   */
  public static final Integer COLLECTOR_BATCH_SIZE = 50;
  public static final Integer COLLECTOR_API_SIZE = 99;
  public static final Integer COLLECTOR_API_OFFSET = 0;

  // Configurações de Agendamento
  public static final Integer SCHEDULER_MIN_MINUTES = 60;
  /**
   * 60 plus 240 gives 300, which is SCHEDULER_MAX_MINUTES; changing one of the three means
   * checking the other two.
   */
  public static final Integer SCHEDULER_RANDOM_RANGE = 240;
  public static final Integer SCHEDULER_MAX_MINUTES = 300;
  public static final Integer JOB_EXECUTION_INTERVAL_MINUTES = 1;
  public static final Integer JOB_EXECUTION_CRON = 0;

  // Configurações de Cache
  public static final Integer CACHE_EXPIRATION_HOURS = 24;
  /**
   * Hours, and separate from CACHE_EXPIRATION_HOURS, which CacheConfig uses for tokens.
   */
  public static final Integer INTEGRATION_STATUS_CACHE_HOURS = 1;

  // Cron Expressions
  public static final String CRON_EVERY_HOUR = "0 0 * * * *";
  /**
   * Spring cron has six fields with seconds first, so this means 03:00:00 every day.
   */
  public static final String CRON_DAILY_3AM = "0 0 3 * * ?";
  public static final String CRON_EVERY_MINUTE = "0 * * * * *";

  // Configurações de Paginação
  public static final Integer DEFAULT_PAGE_NUMBER = 0;
  public static final Integer DEFAULT_PAGE_SIZE = 10;

  // Configurações de Agendamento
  public static final Integer MAX_SCHEDULE_INTERVAL_MINUTES = 60;
  public static final Integer MIN_SCHEDULE_INTERVAL_MINUTES = 1;

  // Constantes de Tempo
  public static final Integer SECONDS_PER_MINUTE = 60;
  public static final Integer MILLISECONDS_PER_SECOND = 1000;

  // Configurações de Agendamento Diário
  public static final Integer SCHEDULER_START_HOUR = 1;
  public static final Integer SCHEDULER_END_HOUR = 5;
  public static final Integer MIDNIGHT_HOUR = 0;

  // Configurações de Exclusão de Arquivos
  public static final Integer PROCESSED_FILE_RETENTION_DAYS = 30;

  // Expressões Cron
  // Formato: segundo minuto hora diadomês mês diadasemana
  // domingos às 2h
  public static final String CRON_WEEKLY_SUNDAY_2AM = "0 0 2 * * SUN";

  // Construtor privado para prevenir instanciação
  private ApiConstants() {
    // Throwing here also stops reflective instantiation, not only the normal constructor call.
    throw new AssertionError("Utility class, cannot be instantiated");
  }
}
