/*
 * Holds the criteria for listing clocking events: an employee name, an initial and a final date as
 * unparsed strings, a syncronized flag and paging data in a PageInfoDto. It has no equals or
 * hashCode, so instances compare by identity.
 */
package br.com.quabelix.hcm.mobilidadeclient.dto;

public class ClockingEventListFilterDto {

	private String employeeName;

	private String finalDate;
	
	private String initialDate;
	
	private Boolean syncronized;
	
	private PageInfoDto pageInfo;
	
	public String getEmployeeName() {
		return employeeName;
	}

	public void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
	}

	public Boolean getSyncronized() {
		return syncronized;
	}

	public void setSyncronized(Boolean syncronized) {
		this.syncronized = syncronized;
	}

	public PageInfoDto getPageInfo() {
		return pageInfo;
	}

	public void setPageInfo(PageInfoDto pageInfo) {
		this.pageInfo = pageInfo;
	}

	public String getFinalDate() {
		return finalDate;
	}

	public void setFinalDate(String finalDate) {
		this.finalDate = finalDate;
	}

	public String getInitialDate() {
		return initialDate;
	}

	public void setInitialDate(String initialDate) {
		this.initialDate = initialDate;
	}
		
}
