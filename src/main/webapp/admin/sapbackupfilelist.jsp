<%@ page contentType="text/html; charset=utf-8" pageEncoding="utf-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Backed-up files</title></head><body>
<%@ include file="_menu.jspf" %>
<h1>Backed-up files</h1>
<p>Server nodes:
<c:forEach items="${curservers}" var="n"><a href="sapbackup.oms?omsv=filelist&amp;type=server&amp;nodeid=${fn:escapeXml(n.id)}"><c:out value="${n.id}"/> (<c:out value="${n.name}"/>)</a> </c:forEach></p>
<p>Client nodes:
<c:forEach items="${curclients}" var="n"><a href="sapbackup.oms?omsv=filelist&amp;type=client&amp;nodeid=${fn:escapeXml(n.id)}"><c:out value="${n.id}"/> (<c:out value="${n.name}"/>)</a> </c:forEach></p>
<c:if test="${not empty curnode}">
<h2>Node <c:out value="${curnode.id}"/> (<c:out value="${curnode.name}"/>, <c:out value="${param.type}"/>)</h2>
<p>Leave plan empty to list the plans, record empty to list a plan's runs; path and folder name pick a folder or file in a run.</p>
<form method="post" action="sapbackup.oms">
<input type="hidden" name="omsv" value="listbackupfiless">
<input type="hidden" name="nodeid" value="${fn:escapeXml(curnode.id)}"><input type="hidden" name="type" value="${fn:escapeXml(param.type)}">
<p>Plan: <input name="planid"> Record: <input name="recordid"> Path: <input name="path"> Name: <input name="dirname">
<button type="submit">List (XML)</button></p>
</form>
<form method="post" action="sapbackup.oms">
<input type="hidden" name="omsv" value="downloadbackupfiless">
<input type="hidden" name="nodeid" value="${fn:escapeXml(curnode.id)}"><input type="hidden" name="type" value="${fn:escapeXml(param.type)}">
<p>Plan: <input name="planid"> Record: <input name="recordid"> Path: <input name="path"> Name: <input name="dirname">
<button type="submit">Download file</button></p>
</form>
<form method="post" action="sapbackup.oms">
<input type="hidden" name="omsv" value="createzip">
<input type="hidden" name="nodeid" value="${fn:escapeXml(curnode.id)}"><input type="hidden" name="type" value="${fn:escapeXml(param.type)}">
<p>Plan: <input name="planid"> Record: <input name="recordid"> Path: <input name="path"> Name: <input name="dirname"> Zip password (optional): <input name="password">
<button type="submit">Make a password-protected zip of this folder</button></p>
</form>
</c:if>
</body></html>
