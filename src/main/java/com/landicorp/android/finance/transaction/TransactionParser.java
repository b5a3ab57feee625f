/*
 * Turns the DOM of a transaction definition into step and handler objects. makeConfig picks a
 * builder by tag name, and each builder reads attributes and walks direct element children,
 * sharing helpers for conditions, results, parameters, interceptors and data configs. makeStep and
 * makeResult call each other: a result with no goto, goAhead or end becomes an anonymous step that
 * makeStep builds from the result element itself, and isAnonymous blocks nested results. Data
 * configs recurse through makeDataConfig for nested data tags. Configuration errors found here are
 * thrown as ParserException with a message naming the tag.
 */
package com.landicorp.android.finance.transaction;

import android.util.Pair;

import com.landicorp.android.finance.transaction.exception.ParserException;
import com.landicorp.android.finance.transaction.step.AbstractStep;
import com.landicorp.android.finance.transaction.step.CheckEqualsStep;
import com.landicorp.android.finance.transaction.step.CheckMaxStep;
import com.landicorp.android.finance.transaction.step.CheckRegExpStep;
import com.landicorp.android.finance.transaction.step.DataConfig;
import com.landicorp.android.finance.transaction.step.DataGroupConfig;
import com.landicorp.android.finance.transaction.step.DebugStep;
import com.landicorp.android.finance.transaction.step.EmptyStep;
import com.landicorp.android.finance.transaction.step.ImportStep;
import com.landicorp.android.finance.transaction.step.MakeFieldStep;
import com.landicorp.android.finance.transaction.step.MakeValueStep;
import com.landicorp.android.finance.transaction.step.RecordHandler;
import com.landicorp.android.finance.transaction.step.ReversalHandler;
import com.landicorp.android.finance.transaction.step.SetValueStep;
import com.landicorp.android.finance.transaction.step.SimpleDataConfig;
import com.landicorp.android.finance.transaction.step.SimpleObjectStep;
import com.landicorp.android.finance.transaction.step.TransactionStep;
import com.landicorp.android.finance.transaction.step.TransactionStepInterceptor;
import com.landicorp.android.finance.transaction.step.TransactionStepResult;
import com.landicorp.android.finance.transaction.step.UIStep;
import com.landicorp.android.finance.transaction.step.condition.EqualsCondition;
import com.landicorp.android.finance.transaction.step.condition.NotEqualsCondition;
import com.landicorp.android.finance.transaction.step.condition.NotStartsWithCondition;
import com.landicorp.android.finance.transaction.step.condition.RegexCondition;
import com.landicorp.android.finance.transaction.step.condition.SimpleTestCondition;
import com.landicorp.android.finance.transaction.step.condition.StartsWithCondition;
import com.landicorp.android.finance.transaction.step.condition.TransactionStepCondition;
import com.landicorp.android.finance.transaction.util.DataFactory;
import com.landicorp.android.finance.transaction.xmlparser.BaseParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses a single transaction document; getName reads the name attribute of its root.
 */
class TransactionParser extends BaseParser {

    public TransactionParser(InputStream is) {
        super(is, "Transaction");
    }

    public String getName() {
        return this.getRootAttribute("name");
    }

    @Override
    protected Object makeConfig(Element node) throws ParserException {
        // Dispatches on the element's tag name. record and offlineRecord share one builder, and
        // any other tag yields null, so unknown elements produce no config object here.
        return node.getNodeName().equals("step") ? this.makeStep(node, false) :
                node.getNodeName().equals("make") ? this.makeMakeFieldStep(node) :
                        node.getNodeName().equals("global") ? this.makeGlobalConfig(node) :
                                node.getNodeName().equals("reversal") ? this.makeReversalHandler(node) :
                                        node.getNodeName().equals("record") ? this.makeRecordHandler(node) :
                                                node.getNodeName().equals("offlineRecord") ? this.makeRecordHandler(node) :
                                                        node.getNodeName().equals("DEBUG") ? this.makeDebug(node) :
                                                                null;
    }

    /**
     * Chooses the step kind from the first attribute found in the order ui, class, value,
     * transaction, name, id, so an element carrying both ui and class becomes a UIStep and class
     * is ignored. isAnonymous is true when the element is a result tag; then a bare name attribute
     * is rejected, nested result tags throw, and condition and interceptor children are skipped.
     */
    private TransactionStep makeStep(Element node, boolean isAnonymous) throws ParserException {
        AbstractStep step;

        // 第一步进行交易步骤的基本配置
        if (node.hasAttribute("ui")) {
            // 当存在ui属性时,认为该标签用于完成界面交易步骤

            UIStep uiStep = new UIStep(this.getAttribute(node, "id"), this.getAttribute(node, "field"), isAnonymous);
            uiStep.setActivityClass(this.getAttribute(node, "ui"));
            uiStep.setAnimation(this.getAttribute(node, "animation"));

            step = uiStep;

        } else if (node.hasAttribute("class")) {
            // 当存在class属性时,认为该标签用于完成一般类方法调用

            String className = this.getAttribute(node, "class");
            String methodName = this.getAttribute(node, "method");

            SimpleObjectStep simpleStep = new SimpleObjectStep(this.getAttribute(node, "id"), this.getAttribute(node, "field"), isAnonymous);
            simpleStep.setTargetClass(className);
            simpleStep.setTargetMethod(methodName);

            step = simpleStep;

        } else if (node.hasAttribute("value")) {
            // 当存在value属性时，认为该标签用于设置字段的默认值

            SetValueStep valueStep = new SetValueStep(this.getAttribute(node, "id"), this.getAttribute(node, "field"), this.getAttribute(node, "value"));

            step = valueStep;

        } else if (node.hasAttribute("transaction")) {
            // 当存在transaction时,认为该标签用于导入另外一个交易流程

            ImportStep importStep = new ImportStep(this.getAttribute(node, "id"));
            importStep.setTransactionName(this.getAttribute(node, "transaction"));

            step = importStep;

        } else if (node.hasAttribute("name")) {
            // For a result element, name is always present because makeResult requires it, so this
            // branch means none of ui, class, value or transaction was given, e.g. <result
            // name="OK"/> with no goto, goAhead or end.
            if (isAnonymous) {
                throw new ParserException("非法配置，result标签仅配置name属性无法使用!");
            } else {
                String name = node.getAttribute("name");

                // Only checkMax, checkRegExp and checkEquals are accepted; these check steps
                // receive just the id here, and the param children read below are still applied to
                // them.
                if (name.equals("checkMax")) {
                    // 当name的值为checkMax时，使用CheckMaxStep
                    step = new CheckMaxStep(this.getAttribute(node, "id"));

                } else if (name.equals("checkRegExp")) {
                    // 当name的值为checkRegExp时，认为用于检查正则表达式
                    step = new CheckRegExpStep(this.getAttribute(node, "id"));

                } else if (name.equals("checkEquals")) {
                    // 当name的值为checkEquals时，认为用于检查字段是否相等
                    step = new CheckEqualsStep(this.getAttribute(node, "id"));

                } else {
                    throw new ParserException(node.getTagName() + "result标签不支持name为[" + name + "]的配置!");
                }

            }

        } else if (node.hasAttribute("id")) {
            // 当无任何指定属性，且id不为空时，认为是空操作步骤

            step = this.makeEmptyStep(this.getAttribute(node, "id"), null, false);

        } else {
            // 无任何属性时,认为配置错误

            throw new ParserException(node.getTagName() + "配置错误,需要指定class、value、ui、transaction其中一种属性,或id属性!");
        }

        // 扫描所有的子节点
        NodeList nodeList = node.getChildNodes();
        // Only direct element children are examined; text and comment nodes are skipped, and tags
        // other than param, result, condition and interceptor are ignored.
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node item = nodeList.item(i);

            // 判断是否是元素节点
            if (item.getNodeType() == Node.ELEMENT_NODE) {
                String tagName = ((Element) item).getTagName();

                if (tagName.equals("param")) {
                    // 调用参数配置方法

                    Pair<String, String> param = this.makeParameter((Element) item);
                    step.setParameter(param.first, param.second);

                } else if (tagName.equals("result")) {
                    // 调用结果配置方法

                    if (isAnonymous) {
                        throw new ParserException("result标签内不允许result子标签!");
                    } else {
                        TransactionStepResult result = this.makeResult((Element) item);
                        step.addResult(result);
                    }

                } else if (!isAnonymous) {
                    // 使用isAnonymous用于过滤匿名类中的标签

                    if (tagName.equals("condition")) {
                        // 调用条件配置方法

                        TransactionStepCondition condition = this.makeCondition((Element) item);
                        step.addCondition(condition);

                    } else if (tagName.equals("interceptor")) {
                        // 调用拦截器配置方法

                        TransactionStepInterceptor interceptor = this.makeInterceptor((Element) item);
                        step.addInterceptor(interceptor);
                    }
                }
            }
        }

        return step;
    }

    /**
     * field wins over value: with both present a MakeFieldStep is built and value is ignored. Both
     * branches read data children as DataConfig without requiring ids and condition children as
     * conditions; only the field branch reads delay.
     */
    private TransactionStep makeMakeFieldStep(Element node) throws ParserException {
        // 获取field属性与value属性
        String field = this.getAttribute(node, "field");
        String value = this.getAttribute(node, "value");

        if (field == null && value == null) {
            throw new ParserException("make标签必须指定field或者value属性!");

        } else if (field != null) {
            // 生成构造字段(MakeStep)对象
            MakeFieldStep step = new MakeFieldStep(this.getAttribute(node, "id"), field);
            step.setExtend(this.getAttribute(node, "extend"));
            step.setDelayed(this.getAttribute(node, "delay"));

            // 设置数据配置
            NodeList nodes = node.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node item = nodes.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    // 配置数据
                    if (item.getNodeName().equals("data")) {
                        DataConfig data = this.makeDataConfig((Element) item, false);
                        step.addDataConfig(data);

                        // 配置匹配条件
                    } else if (item.getNodeName().equals("condition")) {
                        TransactionStepCondition condition = this.makeCondition((Element) item);
                        step.addCondition(condition);
                    }
                }
            }

            return step;

        } else {
            // 生成构造值(MakeValueStep)对象
            MakeValueStep step = new MakeValueStep(this.getAttribute(node, "id"), value);
            step.setExtend(this.getAttribute(node, "extend"));

            // 设置数据配置
            NodeList nodes = node.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node item = nodes.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    // 配置数据
                    if (item.getNodeName().equals("data")) {
                        DataConfig data = this.makeDataConfig((Element) item, false);
                        step.addDataConfig(data);

                        // 配置匹配条件
                    } else if (item.getNodeName().equals("condition")) {
                        TransactionStepCondition condition = this.makeCondition((Element) item);
                        step.addCondition(condition);
                    }
                }
            }

            return step;
        }
    }

    /**
     * value is mandatory. The operand comes from the first attribute present in the order test,
     * match, notStartsWith, startsWith, equals, notEquals, and later ones are ignored, e.g.
     * value="x" match="^1" equals="2" yields a RegexCondition against "^1". test and equals both
     * produce an EqualsCondition.
     */
    private TransactionStepCondition makeCondition(Element node) throws ParserException {
        // 获取value属性(将被判断的值)并进行判空操作
        String value = this.getAttribute(node, "value");
        if (value == null) {
            throw new ParserException("condition标签需指定value属性!");

            // 判断不同的条件操作符
        } else {
            TransactionStepCondition condition;

            // 获取condition的匹配测试值
            String test = this.getAttribute(node, "test");
            if (test != null) {
                condition = this.makeSimpleCondition(EqualsCondition.class, value, test);

            } else if ((test = this.getAttribute(node, "match")) != null) {
                condition = this.makeSimpleCondition(RegexCondition.class, value, test);

            } else if ((test = this.getAttribute(node, "notStartsWith")) != null) {
                condition = this.makeSimpleCondition(NotStartsWithCondition.class, value, test);

            } else if ((test = this.getAttribute(node, "startsWith")) != null) {
                condition = this.makeSimpleCondition(StartsWithCondition.class, value, test);

            } else if ((test = this.getAttribute(node, "equals")) != null) {
                condition = this.makeSimpleCondition(EqualsCondition.class, value, test);

            } else if ((test = this.getAttribute(node, "notEquals")) != null) {
                condition = this.makeSimpleCondition(NotEqualsCondition.class, value, test);

            } else {
                throw new ParserException("condition标签需指定test、equals、notEquals、match属性其中之一!");
            }

            return condition;
        }
    }

    /**
     * Instantiates the condition class by reflection, which needs an accessible no-argument
     * constructor; the operand is stored as the test target and the configured value as the value.
     * Reflection failures are rethrown as ParserException, which must be unchecked because this
     * method declares no throws clause.
     */
    private <T extends SimpleTestCondition> SimpleTestCondition makeSimpleCondition(Class<T> tClass, String value, String test) {
        try {
            T t = tClass.newInstance();
            t.setTestTarget(test);
            t.setValue(value);

            return t;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new ParserException("无法创建Condition对象实例!");
        }
    }

    /**
     * Only the class attribute is read and stored as the interceptor's class name; a missing class
     * attribute throws.
     */
    private TransactionStepInterceptor makeInterceptor(Element node) throws ParserException {
        // 根据class属性生成类对象
        String className = this.getAttribute(node, "class");

        // 判空操作
        if (className == null) {
            throw new ParserException("interceptor标签需指定test属性!");

        } else {
            TransactionStepInterceptor intcpt = new TransactionStepInterceptor();
            intcpt.setClassName(className);

            return intcpt;
        }
    }

    /**
     * use is required. Only data children are read, and each must carry an id because
     * makeDataConfig is called with hasId true.
     */
    private ReversalHandler makeReversalHandler(Element node) throws ParserException {
        ReversalHandler handler = new ReversalHandler();

        // 获取use属性
        if (!node.hasAttribute("use"))
            throw new ParserException("reversal标签需指定use属性!");
        else {
            handler.setTarget(this.getAttribute(node, "use"));
        }

        // 获取子标签配置
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);

            // 判断数据节点
            if (child.getNodeType() == Element.ELEMENT_NODE && child.getNodeName().equals("data")) {
                DataConfig data = this.makeDataConfig((Element) child, true);
                handler.addDataConfig(data);
            }
        }

        return handler;
    }

    private RecordHandler makeRecordHandler(Element node) throws ParserException {
        RecordHandler handler = new RecordHandler();

        // An offlineRecord tag always gets the fixed name "offline" and any name attribute on it
        // is ignored; a record tag takes its own name attribute.
        if (node.getTagName().equals("offlineRecord")) {
            handler.setName("offline");
        } else {
            handler.setName(this.getAttribute(node, "name"));
        }

        // 获取record标签的属性
        handler.setDatabaseTableName(this.getAttribute(node, "databaseTable"));

        // 循环处理子标签
        NodeList list = node.getChildNodes();
        // data children must have ids and become the handler's data configs, trigger children go
        // through makeRecordTrigger, and other tags are ignored.
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);

            // 判断是否是元素节点
            if (child.getNodeType() == Element.ELEMENT_NODE) {
                // 数据字段配置
                if (child.getNodeName().equals("data")) {
                    DataConfig data = this.makeDataConfig((Element) child, true);
                    handler.addDataConfig(data);

                // 触发器配置
                } else if (child.getNodeName().equals("trigger")) {
                    RecordTrigger trigger = this.makeRecordTrigger((Element) child, true);
                    handler.addTrigger(trigger);
                }
            }
        }

        return handler;
    }

    private DataConfig makeDataConfig(Element node, boolean hasId) throws ParserException {
        // Any child node, even whitespace text or a comment, routes to the group branch. So <data
        // id="a"/> becomes a SimpleDataConfig, while the same tag with a line break between open
        // and close tags becomes a DataGroupConfig with no sub-configs, and its value attribute is
        // not read.
        return node.hasChildNodes() ? this.makeGroupDataConfig(node, hasId) : this.makeSimpleDataConfig(node, hasId);
    }

    /**
     * The id check runs before the value check, so with hasId true a tag missing both reports the
     * id. offset and len are set only when present, leaving the config's own defaults otherwise;
     * trim is passed as its raw attribute string.
     */
    private SimpleDataConfig makeSimpleDataConfig(Element node, boolean hasId) {
        SimpleDataConfig data = new SimpleDataConfig();

        // 读取id、value等值
        if (hasId && !node.hasAttribute("id")) {
            throw new ParserException("需要指定data标签id!");
        } else if (!node.hasAttribute("value")) {
            throw new ParserException("需要设置data标签value属性!");
        } else {
            data.setId(this.getAttribute(node, "id"));
            data.setValue(this.getAttribute(node, "value"));
            if (node.hasAttribute("offset"))
                data.setValueOffset(this.getIntegerAttribute(node, "offset"));
            if (node.hasAttribute("len"))
                data.setValueLength(this.getIntegerAttribute(node, "len"));

            data.setTrimEnabled(this.getAttribute(node, "trim"));
        }

        return data;
    }

    /**
     * Sub-configs are built recursively with hasId false, so only the outer tag may need an id.
     * Any element child that is not data throws, while text nodes are skipped.
     */
    private DataGroupConfig makeGroupDataConfig(Element node, boolean hasId) {
        DataGroupConfig data = new DataGroupConfig();

        // 读取id值
        if (hasId && !node.hasAttribute("id")) {
            throw new ParserException("需要指定data标签id!");
        } else {
            data.setId(this.getAttribute(node, "id"));

            data.setTrimEnabled(this.getAttribute(node, "trim"));

            NodeList nodes = node.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);

                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    Element elm = (Element) n;

                    if (elm.getTagName().equals("data")) {
                        data.addSubDataConfig(this.makeDataConfig(elm, false));
                    } else {
                        throw new ParserException("data标签下不支持data以外的标签！");
                    }
                }
            }
        }

        return data;
    }

    /**
     * Exactly one of update, insert and class must be given: count is 0 when none is present and 2
     * for e.g. update plus class, and both cases throw. update also needs a record attribute
     * naming the record id. update and insert triggers take data children that each require an id,
     * and the class form is created through DataFactory and must be a RecordTrigger.
     */
    private RecordTrigger makeRecordTrigger(Element node, boolean hasId) throws ParserException {
        // 判断update、insert、class属性是否同时存在,如同时存在则抛出异常
        String update = this.getAttribute(node, "update");
        String insert = this.getAttribute(node, "insert");
        String className = this.getAttribute(node, "class");
        int count = 0;

        if (className != null) {
            count++;
        }

        if (update != null) {
            count++;
        }

        if (insert != null) {
            count++;
        }

        if (count == 0) {
            throw new ParserException("需要指定触发器update、insert或者class属性!");
        } else if (count > 1) {
            throw new ParserException("不能同时指定触发器update、insert、class属性中一种以上!");
        }


        RecordTrigger trigger;

        if (update != null) {
            String recordId = this.getAttribute(node, "record");
            if (recordId == null)
                throw new ParserException("需要指定update触发器的record属性!");
            else {
                UpdateRecordTrigger t = new UpdateRecordTrigger();
                t.setTableName(update);
                t.setRecordId(recordId);

                NodeList nodes = node.getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    Node item = nodes.item(i);
                    if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("data")) {
                        DataConfig data = this.makeDataConfig((Element) nodes.item(i), true);
                        t.addDataConfig(data);
                    }
                }

                trigger = t;
            }
        } else if (insert != null) {
            InsertRecordTrigger t = new InsertRecordTrigger();
            t.setTableName(insert);

            NodeList nodes = node.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                Node item = nodes.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("data")) {
                    DataConfig data = this.makeDataConfig((Element) nodes.item(i), true);
                    t.addDataConfig(data);
                }
            }

            trigger = t;
        } else {
            try {
                // A class that cannot be found and a class that is not a RecordTrigger both become
                // a ParserException naming the class.
                trigger = (RecordTrigger) DataFactory.createObject(Class.forName(className));
            } catch (ClassNotFoundException e) {
                throw new ParserException("记录触发器配置失败，无法找到对应的class : " + className);
            } catch (ClassCastException e) {
                throw new ParserException("记录触发器配置失败，class " + className + "不是RecordTrigger的子类!");
            }
        }

        // when is applied to every trigger kind after the branch-specific setup.
        trigger.setWhen(this.getAttribute(node, "when"));

        return trigger;
    }

    /**
     * result children are collected in a local list and handed over in one call after the scan,
     * while param children are applied as they are met.
     */
    private TransactionGlobalConfig makeGlobalConfig(Element node) throws ParserException {
        TransactionGlobalConfig config = new TransactionGlobalConfig();

        List<TransactionStepResult> results = new ArrayList<>();

        // 扫描过滤所有的子标签
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node item = nodeList.item(i);

            if (item.getNodeType() == Node.ELEMENT_NODE) {
                if (item.getNodeName().equals("result")) {
                    // 处理result标签

                    results.add(makeResult((Element) item));

                } else if (item.getNodeName().equals("param")) {
                    // 处理参数标签配置

                    Pair<String, String> param = this.makeParameter((Element) item);
                    config.setParameter(param.first, param.second);
                }
            }
        }

        config.setResults(results);

        return config;
    }

    /**
     * name is required. goto, goAhead and end are mutually exclusive: goAhead with either of the
     * others throws, and end with goto throws. goAhead counts only when its value is exactly
     * "true", so goAhead="yes" together with goto is accepted as a plain goto.
     */
    private TransactionStepResult makeResult(Element node) throws ParserException {
        // 读取name属性,未指定name属性则抛出异常
        String name = this.getAttribute(node, "name");
        if (name == null) {
            throw new ParserException("result标签配置错误，必须指定name属性!");

        } else {
            TransactionStepResult result = new TransactionStepResult();
            result.setName(name);

            // goto: 用于设置下一步的步骤ID
            String nextStepId = this.getAttribute(node, "goto");
            // goAhead: true表示流程继续进行而不是跳转到其他步骤
            boolean goAhead = "true".equals(this.getAttribute(node, "goAhead"));
            // end: 设置后以该值作为结果结束流程
            boolean hasEndAttr = node.hasAttribute("end");


            if (goAhead && (nextStepId != null || hasEndAttr)) {
                throw new ParserException("result标签指定goAHead后，无法使用其他属性!");
            } else if (hasEndAttr && nextStepId != null) {
                throw new ParserException("result标签指定end后，无法使用其他属性!");
            } else if (nextStepId != null) {
                result.setNextStepId(nextStepId);

            } else {
                if (goAhead) {
                    result.setGoAhead();

                } else if (hasEndAttr) {
                    // end becomes an id-less empty step marked final, carrying the end value as
                    // its default result.
                    result.setNextStep(makeEmptyStep(null, this.getAttribute(node, "end"), true));

                } else {
                    // With none of the three attributes, the result element itself describes the
                    // next step: <result name="OK" ui="X"/> becomes an anonymous UIStep, while
                    // <result name="OK"/> throws inside makeStep.
                    TransactionStep step = this.makeStep(node, true);
                    result.setNextStep(step);
                }

                // getElementsByTagName searches all descendants, not only direct children, so
                // interceptor tags at any depth under the result are attached.
                NodeList interceptors = node.getElementsByTagName("interceptor");
                for (int i = 0; i < interceptors.getLength(); i++) {
                    TransactionStepInterceptor interceptor = this.makeInterceptor((Element) interceptors.item(i));
                    result.addInterceptor(interceptor);
                }
            }

            return result;
        }
    }

    /**
     * Subclasses EmptyStep anonymously so that isFinal returns the captured flag. Step elements
     * with only an id pass false with no default result, and end results pass true.
     */
    private AbstractStep makeEmptyStep(String id, String defaultResult, final boolean isFinal) {
        EmptyStep step = new EmptyStep(id) {
            @Override
            public boolean isFinal() {
                return isFinal;
            }
        };
        step.setDefaultResult(defaultResult);
        return step;
    }

    /**
     * The value attribute takes precedence; otherwise the text of the first child node is used, so
     * <param name="k">abc</param> gives ("k", "abc"). A missing name, or no value attribute and no
     * child nodes, throws.
     */
    private Pair<String, String> makeParameter(Element node) throws ParserException {
        // 获取name与value属性
        String name = this.getAttribute(node, "name");
        String value = this.getAttribute(node, "value");

        // 未指定value属性时从内部文本读取
        if (value == null && node.hasChildNodes()) {
            value = node.getFirstChild().getTextContent();
        }

        // 仍然未指定value属性时抛出异常
        if (name == null || value == null) {
            throw new ParserException("param标签配置错!");
        }

        return new Pair<>(name, value);
    }

    /**
     * msg is preferred; otherwise getTextContent gathers the text of the whole element, including
     * any nested elements.
     */
    private TransactionStep makeDebug(Element node) throws ParserException {
        DebugStep step = new DebugStep(this.getAttribute(node, "id"));

        // 获取msg属性或标签的内部文本作为日志信息
        String msg = this.getAttribute(node, "msg");
        if (msg == null)
            msg = node.getTextContent();

        step.setMessage(msg);

        return step;
    }
}
