package com.beltatra.session;

import java.io.Serializable;
import java.util.Date;

/**
 * One splash motto from /api/User/GetMottos: a text with its author, or an image file shown full
 * screen or not, with an optional link, a date range and a waiting time. MaximManager keeps the
 * list serialized.
 */
public class Maxim implements Serializable {
    private static final long serialVersionUID = 1L;

    private String maxim;
    private String from;
    private boolean imageMode;
    private String imageFile;
    private boolean fullscreenMode;
    private Date startDate;
    private Date endDate;
    private String link;
    private int delaySeconds;

    public String getMaxim() { return maxim; }
    public void setMaxim(String maxim) { this.maxim = maxim; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
    public boolean isImageMode() { return imageMode; }
    public void setImageMode(boolean imageMode) { this.imageMode = imageMode; }
    public String getImageFile() { return imageFile; }
    public void setImageFile(String imageFile) { this.imageFile = imageFile; }
    public boolean isFullscreenMode() { return fullscreenMode; }
    public void setFullscreenMode(boolean fullscreenMode) { this.fullscreenMode = fullscreenMode; }
    public Date getStartDate() { return startDate; }
    public void setStartDate(Date startDate) { this.startDate = startDate; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public int getDelaySeconds() { return delaySeconds; }
    public void setDelaySeconds(int delaySeconds) { this.delaySeconds = delaySeconds; }
}
