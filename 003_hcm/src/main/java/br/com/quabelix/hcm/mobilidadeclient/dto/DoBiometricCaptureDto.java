/*
 * Carries an employee id, a pattern as text and its pattern number, with plain accessors and no
 * checks. patternNumber is a primitive int, so an unset value reads as 0.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

public class DoBiometricCaptureDto {	
	private String employeeId;
	private int patternNumber;
	private String pattern;
	
	public String getEmployeeId() {
		return employeeId;
	}
	
	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
	}
	
	public int getPatternNumber() {
		return patternNumber;
	}
	
	public void setPatternNumber(int patternNumber) {
		this.patternNumber = patternNumber;
	}
	
	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
}
