// Stand-in for the maker's PIM library (com.gallavio.common.pim.contact).
package com.gallavio.common.pim.contact;

import com.gallavio.common.pim.common.Property;
import com.gallavio.common.pim.common.TypifiedProperty;
import com.gallavio.framework.tools.merge.MergeResult;

import java.util.ArrayList;
import java.util.List;

public class Contact {

    private final Name name = new Name();
    private final PersonalDetail personalDetail = new PersonalDetail();
    private final BusinessDetail businessDetail = new BusinessDetail();
    private List<Note> notes = new ArrayList<Note>();
    private final Property subject = new Property();

    public Name getName() {
        return name;
    }

    public PersonalDetail getPersonalDetail() {
        return personalDetail;
    }

    public BusinessDetail getBusinessDetail() {
        return businessDetail;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    public String getSubject() {
        return subject.getPropertyValueAsString();
    }

    public void setSubject(String value) {
        subject.setPropertyValue(value);
    }

    /**
     * Merges the other contact (B) into this one (A): a property that one side leaves empty is
     * filled from the other, and that side is marked; where both are set and differ, A's value is
     * kept and B is marked. Typed lists (notes, titles, web pages, phones, emails) pair by type.
     */
    public MergeResult merge(Contact other) {
        MergeResult result = new MergeResult();
        List<Property> a = properties();
        List<Property> b = other.properties();
        for (int i = 0; i < a.size(); i++) {
            merge(a.get(i), b.get(i), result);
        }
        merge(notes, other.notes, result);
        merge(businessDetail.getTitles(), other.businessDetail.getTitles(), result);
        merge(personalDetail.getWebPages(), other.personalDetail.getWebPages(), result);
        merge(personalDetail.getPhones(), other.personalDetail.getPhones(), result);
        merge(personalDetail.getEmails(), other.personalDetail.getEmails(), result);
        merge(businessDetail.getWebPages(), other.businessDetail.getWebPages(), result);
        merge(businessDetail.getPhones(), other.businessDetail.getPhones(), result);
        merge(businessDetail.getEmails(), other.businessDetail.getEmails(), result);
        return result;
    }

    private List<Property> properties() {
        List<Property> all = new ArrayList<Property>(name.properties());
        all.addAll(personalDetail.properties());
        all.addAll(businessDetail.properties());
        all.add(subject);
        return all;
    }

    private static void merge(Property a, Property b, MergeResult result) {
        if (a.isEmpty()) {
            if (!b.isEmpty()) {
                a.setPropertyValue(b.getPropertyValueAsString());
                result.setARequired();
            }
        } else if (!a.getPropertyValueAsString().equals(b.getPropertyValueAsString())) {
            b.setPropertyValue(a.getPropertyValueAsString());
            result.setBRequired();
        }
    }

    private static <T extends TypifiedProperty> void merge(List<T> a, List<T> b, MergeResult result) {
        for (T pb : b) {
            T pa = find(a, pb.getPropertyType());
            if (pa != null) {
                merge(pa, pb, result);
            } else if (!pb.isEmpty()) {
                a.add(pb);
                result.setARequired();
            }
        }
        for (T pa : new ArrayList<T>(a)) {
            if (find(b, pa.getPropertyType()) == null && !pa.isEmpty()) {
                b.add(pa);
                result.setBRequired();
            }
        }
    }

    private static <T extends TypifiedProperty> T find(List<T> list, String type) {
        for (T p : list) {
            if (type == null ? p.getPropertyType() == null : type.equals(p.getPropertyType())) {
                return p;
            }
        }
        return null;
    }
}
