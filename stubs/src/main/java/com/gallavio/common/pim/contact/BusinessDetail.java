// Stand-in for the maker's PIM library (com.gallavio.common.pim.contact).
package com.gallavio.common.pim.contact;

import com.gallavio.common.pim.common.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BusinessDetail extends ContactDetail {

    private final Property company = new Property();
    private final Property role = new Property();
    private final Property department = new Property();
    private final Property manager = new Property();
    private final Property assistant = new Property();
    private final Property officeLocation = new Property();
    private List<Title> titles = new ArrayList<Title>();

    public Property getCompany() {
        return company;
    }

    public Property getRole() {
        return role;
    }

    public Property getDepartment() {
        return department;
    }

    public String getManager() {
        return manager.getPropertyValueAsString();
    }

    public void setManager(String value) {
        manager.setPropertyValue(value);
    }

    public String getAssistant() {
        return assistant.getPropertyValueAsString();
    }

    public void setAssistant(String value) {
        assistant.setPropertyValue(value);
    }

    public String getOfficeLocation() {
        return officeLocation.getPropertyValueAsString();
    }

    public void setOfficeLocation(String value) {
        officeLocation.setPropertyValue(value);
    }

    public List<Title> getTitles() {
        return titles;
    }

    public void setTitles(List<Title> titles) {
        this.titles = titles;
    }

    public void addTitle(Title title) {
        titles.add(title);
    }

    List<Property> properties() {
        List<Property> all = new ArrayList<Property>(getAddress().properties());
        all.addAll(Arrays.asList(company, role, department, manager, assistant, officeLocation));
        return all;
    }
}
