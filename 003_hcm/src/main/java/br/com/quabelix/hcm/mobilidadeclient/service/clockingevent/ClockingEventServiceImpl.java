/*
 * Registers and lists time-clock punches on the client. doClockingEvent and
 * doClockingEventByEmployeeCode both go through doAppointment. It first resolves the employee's
 * external id through validateAppointment, using the biometric reader or, under the DEV profile, a
 * stored pattern string. It then reads the company and configuration rows and builds the punch.
 * saveClockingEventWithSignature stores and signs it, and a synchronization run follows.
 * getLastClockingEvent and getClockEventList only map stored entities to DTOs, and
 * syncronizeClockingEvent turns a synchronization result code into an HTTP response.
 */
package br.com.quabelix.hcm.mobilidadeclient.service.clockingevent;

import br.com.quabelix.hcm.mobilidadeclient.MobilidadeClientApplication;
import br.com.quabelix.hcm.mobilidadeclient.common.InternalLocalDate;
import br.com.quabelix.hcm.mobilidadeclient.common.SignatureControlCenter;
import br.com.quabelix.hcm.mobilidadeclient.converter.CompanyConverter;
import br.com.quabelix.hcm.mobilidadeclient.dto.ClockingEventDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.ClockingEventListDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.ClockingEventListFilterDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.ClockingEventListResponseDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.ClockingEventSyncResultDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.CompanyDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.GetEmployeeByExternalIdQueryDTO;
import br.com.quabelix.hcm.mobilidadeclient.dto.PlatformEmployeeDataDto;
import br.com.quabelix.hcm.mobilidadeclient.dto.response.Response;
import br.com.quabelix.hcm.mobilidadeclient.enumerations.ClockingEventOriginType;
import br.com.quabelix.hcm.mobilidadeclient.exception.BiometricInterfaceNotFoundException;
import br.com.quabelix.hcm.mobilidadeclient.exception.DeviceNotFoundException;
import br.com.quabelix.hcm.mobilidadeclient.exception.TemplateInfoNotFound;
import br.com.quabelix.hcm.mobilidadeclient.model.BiometricPatternEntity;
import br.com.quabelix.hcm.mobilidadeclient.model.ClockingEventEntity;
import br.com.quabelix.hcm.mobilidadeclient.model.CompanyEntity;
import br.com.quabelix.hcm.mobilidadeclient.model.ConfigurationEntity;
import br.com.quabelix.hcm.mobilidadeclient.model.EmployeeEntity;
import br.com.quabelix.hcm.mobilidadeclient.provider.BiometricReader;
import br.com.quabelix.hcm.mobilidadeclient.repository.biometricpattern.BiometricPatternRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.clockingevent.ClockingEventRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.clockingevent.ClockingEventRepositoryCustom;
import br.com.quabelix.hcm.mobilidadeclient.repository.company.CompanyRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.configuration.ConfigurationRepository;
import br.com.quabelix.hcm.mobilidadeclient.repository.employee.EmployeeRepository;
import br.com.quabelix.hcm.mobilidadeclient.routines.HealthCheck;
import br.com.quabelix.hcm.mobilidadeclient.routines.Synchronization;
import br.com.quabelix.hcm.mobilidadeclient.updater.ApplicationEnvironmentType;
import br.com.quabelix.hcm.mobilidadeclient.updater.ReadersConfig;
import br.com.quabelix.hcm.mobilidadeclient.updater.VersionProperties;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.HttpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Classe de serviços da tela de Marcação de Ponto
 *
 */

@Component
public class ClockingEventServiceImpl implements ClockingEventService {
	
	@Autowired
	ClockingEventRepository clockingEventRepository;
	
	@Autowired
	BiometricReader biometricReader;
	
	@Autowired
	CompanyRepository companyRepository;
	
	@Autowired
	ConfigurationRepository configurationRepository;
	
	@Autowired
	EmployeeRepository employeeRepository;
	
	@Autowired
	BiometricPatternRepository biometricPatternRepository;
	
	@Autowired
	ClockingEventRepositoryCustom clockingEventRepositoryCustom;
	
	@Autowired
	SignatureControlCenter signatureControlCenter;
	
	@Autowired
	Synchronization synchronization;
	
	@Autowired
	InternalLocalDate internalLocalDate;
	
	@Autowired
	HealthCheck healthCheck;
	
	@Autowired
	CompanyConverter companyConverter;
	
	static Logger logger = LoggerFactory.getLogger(MobilidadeClientApplication.class);
	
	/**
	 * Written to the use field of every punch created in doAppointment.
	 */
	private static final Long CLOCKING_USE = 2L;
	
	/**
	 * Platform tag stored on every punch created here.
	 */
	private static final String CLOCKING_PLATFORM = "CLIENT";
	
	@Override
	public ClockingEventDto getLastClockingEvent() throws HttpException {
		// Sorting by date and then time means that, among punches on the same date, the latest
		// time wins. An empty table leads to the exception carrying the 404 status text.
		final Optional<ClockingEventEntity> clockingEventOpt = clockingEventRepository
				.findFirstByOrderByDateEventDescTimeEventDesc();
		if (clockingEventOpt.isPresent()) {
			var clockingEvent = clockingEventOpt.get();
			var clockingEventDto = new ClockingEventDto();
			clockingEventDto.setId(clockingEvent.getId().toString());
			clockingEventDto.setDateEvent(clockingEvent.getDateEvent());
			clockingEventDto.setTimeEvent(clockingEvent.getTimeEvent());
			clockingEventDto.setCnpj(clockingEvent.getCompany().getCnpj());
			clockingEventDto.setPis(clockingEvent.getPis());
			clockingEventDto.setEmployeeName(clockingEvent.getEmployee().getName());
			return clockingEventDto;
		} else {
			throw new HttpException(HttpStatus.NOT_FOUND.toString());
		}
	}
	
	@Override
	public ClockingEventListResponseDto getClockEventList(ClockingEventListFilterDto clockEventListFilterDto) {
		
		// The page holds only the records selected by the filter's paging, while the total below
		// counts every match.
		Page<ClockingEventEntity> allByFilter = clockingEventRepositoryCustom.findByListFilter(clockEventListFilterDto);
		
		// The date and time are rendered with the offset stored on the event (UTC when it has none).
		// For example, 2024-03-01 08:30 at -03:00 becomes "2024-03-01T08:30:00-03:00".
		List<ClockingEventListDto> listDtoList = allByFilter.getContent().stream().map(clockingEventEntity -> {
			var clockingEventListDto = new ClockingEventListDto();
			
			LocalDateTime localDateTime = clockingEventEntity.getDateEvent().atTime(clockingEventEntity.getTimeEvent());
			// A stored zone must be an offset string accepted by ZoneOffset.of, such as "-03:00",
			// or a DateTimeException ends the whole listing.
			ZoneOffset offset = clockingEventEntity.getTimeZone() == null ? ZoneOffset.UTC : ZoneOffset.of(clockingEventEntity.getTimeZone());
			clockingEventListDto.setClockingEventDateTime(localDateTime.atOffset(offset).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
			clockingEventListDto.setSyncronized(clockingEventEntity.getSyncronized());
			clockingEventListDto.setEmployeeName(clockingEventEntity.getEmployee().getName());

			return clockingEventListDto;
		}).collect(Collectors.toList());
		
		var clockEventListResponseDto = new ClockingEventListResponseDto();
		clockEventListResponseDto.setRecords(listDtoList);
		// The total is narrowed from long to int.
		clockEventListResponseDto.setTotalCount((int) allByFilter.getTotalElements());
		
		return clockEventListResponseDto;
	}
	
	@Override
	public ResponseEntity<Response> syncronizeClockingEvent() {
		// Code 200 returns the message as an OK payload and 404 returns it as a not-found error.
		// Any other code, for example 500, becomes 502 BAD_GATEWAY.
		ClockingEventSyncResultDto clockingEventSyncResultDto = synchronization.doSyncronizeClockingEvents();
		
		if (clockingEventSyncResultDto.getCode() == HttpURLConnection.HTTP_OK) {
			return new ResponseEntity<>(Response.ok().setPayload(clockingEventSyncResultDto.getMessage()), HttpStatus.OK);
		} else {
			if (clockingEventSyncResultDto.getCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				return new ResponseEntity<>(Response.notFound().setError(clockingEventSyncResultDto.getMessage()),
						HttpStatus.NOT_FOUND);
			} else {
				return new ResponseEntity<>(Response.badGateway().setError(clockingEventSyncResultDto.getMessage()),
						HttpStatus.BAD_GATEWAY);
			}
		}
	}
	
	/**
	 * The two saves and the closing synchronization call in doAppointment all run inside this
	 * transaction, so the synchronization runs before the commit. doClockingEventByEmployeeCode
	 * carries no such annotation.
	 */
	@Transactional
	@Override
	public ClockingEventDto doClockingEvent(String pattern)
			throws BiometricInterfaceNotFoundException, TemplateInfoNotFound, DeviceNotFoundException {
		// With no external id, the matched biometric alone decides the employee, and the stored
		// company is used for the time zone.
		return doAppointment(pattern, null, null);
	}
	
	/**
	 * Returns the external id of the employee who owns the enabled biometric pattern that matches.
	 * Every failure to match raises TemplateInfoNotFound.
	 */
	private String validateAppointment(String pattern, String externalId)
			throws TemplateInfoNotFound, DeviceNotFoundException, BiometricInterfaceNotFoundException {
		
		Optional<BiometricPatternEntity> optionalBiometricPatternEntity;
		// The pattern text is looked up directly only when it is non-blank and the profile is DEV.
		// In every other case the argument is ignored and a live capture is taken from the reader.
		if (pattern != null && !pattern.isBlank() &&
				ApplicationEnvironmentType.DEV.toString()
						.equalsIgnoreCase(ReadersConfig.getProfile())) {
			
			optionalBiometricPatternEntity = biometricPatternRepository.findByPatternAndEnabled(pattern, true);
		} else {
			String biometricCapture = biometricReader.doBiometricCapture();
			
			// An empty result means the reader found no matching template. Otherwise the returned
			// number is turned into the template UUID that keys the stored pattern.
			Optional<Integer> optional = biometricReader.identify(biometricCapture);
			if (optional.isEmpty()) {
				throw new TemplateInfoNotFound();
			}
			
			UUID uuid = biometricReader.identifyBiometricTemplate(optional.get());
			optionalBiometricPatternEntity = biometricPatternRepository.findByIdAndEnabled(uuid, true);
		}
		
		if (optionalBiometricPatternEntity.isEmpty()) {
			throw new TemplateInfoNotFound();
		}
		
		String externalIdByPattern = optionalBiometricPatternEntity.get().getEmployeeId().getExternalId();
		
		// On the employee-code path the fingerprint must belong to that same employee. For
		// example, code "123" with a finger enrolled for "456" is rejected.
		if (Objects.nonNull(externalId) && !externalIdByPattern.equals(externalId)) {
			throw new TemplateInfoNotFound();
		}
		return externalIdByPattern;
	}
	
	private ClockingEventDto doAppointment(String pattern, String externalId, CompanyDto byCodeCompany)
			throws TemplateInfoNotFound,
			DeviceNotFoundException, BiometricInterfaceNotFoundException {
		String externalIdByPattern = validateAppointment(pattern, externalId);
		
		// Each repository hands back its first row, so the client works with a single company and
		// a single configuration.
		Optional<CompanyEntity> optionalCompanyEntity = companyRepository.findFirstBy();
		Optional<ConfigurationEntity> optionalConfigurationEntity = configurationRepository.findFirstBy();
		Optional<EmployeeEntity> optionalEmployeeEntity = employeeRepository.findByExternalIdAndEnabled(externalIdByPattern,
				true);
		
		// Employee, company and configuration are checked in that order. All three raise the same
		// exception, so only the log message tells them apart.
		if (optionalEmployeeEntity.isEmpty()) {
			logger.error("Erro ao realizar marcação: Não foi encontrado um colaborador para a digital informada.");
			throw new TemplateInfoNotFound();
		}
		
		if (optionalCompanyEntity.isEmpty()) {
			logger.error("Erro ao realizar marcação: Não foi encontrada informações sobre a filial do client.");
			throw new TemplateInfoNotFound();
		}
		
		if (optionalConfigurationEntity.isEmpty()) {
			logger.error("Erro ao realizar marcação: Não foi encontrada informações sobre a configuração do client.");
			throw new TemplateInfoNotFound();
		}
		
		var companyEntity = optionalCompanyEntity.get();
		ConfigurationEntity configurationEntity = optionalConfigurationEntity.get();
		EmployeeEntity employeeEntity = optionalEmployeeEntity.get();
		
		var clockingEventEntity = new ClockingEventEntity();
		clockingEventEntity.setUse(CLOCKING_USE);
		clockingEventEntity.setPis(employeeEntity.getPis());
		// The punch keeps the stored company. A company passed in by code only replaces the local
		// variable, which later supplies the time zone.
		clockingEventEntity.setCompany(companyEntity);
		if (Objects.nonNull(byCodeCompany)) {
			companyEntity = companyConverter.toEntity(byCodeCompany);
		}
		clockingEventEntity.setEmployee(employeeEntity);
		// The origin info takes the CNPJ from the configuration, not from the company.
		clockingEventEntity.setClientOriginInfo(configurationEntity.getCnpj());
		clockingEventEntity.setPlatform(CLOCKING_PLATFORM);
		clockingEventEntity.setOrigin(ClockingEventOriginType.CLIENT);
		
		// Failing to read the version is only logged, and the punch is saved without an app
		// version.
		try {
			Optional<String> version = VersionProperties.getVersion(MobilidadeClientApplication.class);
			version.ifPresent(clockingEventEntity::setAppVersion);
		} catch (IOException ioException) {
			logger.error("Erro no processo de marcação de ponto: Não foi possível coletar versão do Mobilidade: {}",
					ioException.getMessage());
		}

		// Records whether the health check reported the client as online at punch time.
		clockingEventEntity.setOnline(healthCheck.getHealthCheck());

		// Date, time and zone come from three separate calls that share the same company zone
		// argument.
		clockingEventEntity.setDateEvent(internalLocalDate.getDate(companyEntity.getTimeZone()));
		clockingEventEntity.setTimeEvent(internalLocalDate.getTime(companyEntity.getTimeZone()));
		clockingEventEntity.setTimeZone(internalLocalDate.getTimeZone(companyEntity.getTimeZone()));
		
		// Every field the signature covers must be set before this call.
		ClockingEventEntity clockingEvent = saveClockingEventWithSignature(clockingEventEntity);
		
		// The DTO is built from the saved and signed entity, so its id is the one assigned by the
		// repository.
		var clockingEventDto = new ClockingEventDto();
		clockingEventDto.setId(clockingEvent.getId().toString());
		clockingEventDto.setDateEvent(clockingEvent.getDateEvent());
		clockingEventDto.setTimeEvent(clockingEvent.getTimeEvent());
		clockingEventDto.setCnpj(clockingEvent.getCompany().getCnpj());
		clockingEventDto.setPis(clockingEvent.getPis());
		clockingEventDto.setEmployeeName(clockingEvent.getEmployee().getName());
		clockingEventDto.setCpfNumber(clockingEvent.getEmployee().getCpfNumber());
		clockingEventDto.setTimeZone(clockingEvent.getTimeZone());
		clockingEventDto.setCompany(clockingEvent.getCompany().getName());
		
		// The result of synchronization is not checked, so the punch is returned whatever the
		// synchronization outcome, unless the call throws.
		synchronization.doSyncronizeClockingEvents();
		return clockingEventDto;
	}
	
	/**
	 * The first save yields the persisted entity, including its id, which the signature is
	 * generated from. The second save stores the signature together with the version of the
	 * signing scheme. Changing the entity between the two saves would leave the signature computed
	 * over the earlier state.
	 */
	protected ClockingEventEntity saveClockingEventWithSignature(ClockingEventEntity clockingEventEntity) {
		final ClockingEventEntity clockingEvent = clockingEventRepository.save(clockingEventEntity);
		
		final String signature = signatureControlCenter.generateSignature(clockingEvent);
		final long signatureVersion = signatureControlCenter.getVersion();
		
		clockingEvent.setSignature(signature);
		clockingEvent.setSignatureVersion(signatureVersion);
		return clockingEventRepository.save(clockingEvent);
	}
	
	@Override
	public ClockingEventDto doClockingEventByEmployeeCode(GetEmployeeByExternalIdQueryDTO getEmployeeByExternalIdQueryDTO)
			throws BiometricInterfaceNotFoundException,
			TemplateInfoNotFound, DeviceNotFoundException {
		// The platform employee's id serves as the external id that the biometric match must
		// equal. The employee's company is passed through to supply the time zone.
		PlatformEmployeeDataDto employee = getEmployeeByExternalIdQueryDTO.employee;
		return doAppointment(null, employee.getId(), employee.getCompany());
	}
	
}
