<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<fmt:setLocale value="en"/>
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Running backups</title></head><body>
<%@ include file="_menu.jspf" %>
<%@ include file="_running.jspf" %>
<c:if test="${hasrecord == 1 and not empty currecord}">
<form method="post" action="sapbackup.oms">
<input type="hidden" name="omsv" value="cancelbackupplan">
<input type="hidden" name="recordid" value="${fn:escapeXml(currecord.recordid)}">
<button type="submit">Cancel this backup</button>
</form>
<form method="post" action="sapbackup.oms">
<input type="hidden" name="omsv" value="chuploadfilestatus">
<input type="hidden" name="recordid" value="${fn:escapeXml(currecord.recordid)}">
File indexes (comma separated): <input name="indexes">
<select name="type"><option value="0">queue again</option><option value="1">skip</option></select>
<button type="submit">Apply</button>
</form>
</c:if>
</body></html>
